/*
 * Posts each renderer progress fraction to MainActivity on the UI thread.
 */
package com.valvino.app

/** startRoomLoading 的渲染进度回调：在 UI 线程记录 rendererFraction 并刷新加载进度。 */
internal class StartRoomLoadingCallback(private val activity: MainActivity) : (Float) -> Unit {
    override fun invoke(f: Float) {
        activity.runOnUiThread {
            // Stored first so updateLoadProgress reads the new value.
            activity.rendererFraction = f
            activity.updateLoadProgress()
        }
    }
}

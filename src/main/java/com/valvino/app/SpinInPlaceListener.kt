/*
 * Clears the WebView's rotation when a spin animation ends or is cancelled, leaving it upright.
 */
package com.valvino.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.webkit.WebView

/** spinInPlace 的 onEnd：还原 rotation。 */
internal class SpinInPlaceListener(val render: WebView) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) { render.rotation = 0f }
}

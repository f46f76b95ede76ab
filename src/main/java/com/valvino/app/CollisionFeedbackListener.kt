/*
 * Puts the WebView back to unit scale on both axes once a collision feedback animator stops.
 */
package com.valvino.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.webkit.WebView

/** onAnimationEnd → 还原 collision feedback 的 scale。 */
internal class CollisionFeedbackListener(
    val render: WebView,
) : AnimatorListenerAdapter() {
    /**
     * Android calls this after cancel() as well.
     */
    override fun onAnimationEnd(animation: Animator) {
        render.scaleX = 1f
        render.scaleY = 1f
    }
}

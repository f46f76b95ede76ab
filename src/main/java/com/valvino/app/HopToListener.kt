/*
 * Ends a hop by always resetting scale; only when no collision cancel is underway does it report
 * the idle position and run onEnd.
 */
package com.valvino.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.webkit.WebView

/** onAnimationEnd → 还原 scale；未被碰撞取消时发送 idle 位置并调用外部 onEnd 回调。 */
internal class HopToListener(
    val render: WebView,
    val service: PetOverlayService,
    val onEnd: (() -> Unit)?,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        render.scaleX = 1f
        render.scaleY = 1f
        // The scale reset comes before this check, so even a collision-cancelled hop is left at
        // unit scale.
        if (service.collisionCancelling) return
        service.maybeSendMyPosition("idle", true)
        onEnd?.invoke()
    }
}

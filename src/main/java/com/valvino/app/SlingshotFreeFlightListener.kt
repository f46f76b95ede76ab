/*
 * Ends a slingshot flight by always clearing rotation; the landing bounce follows only if no
 * collision cancel is underway.
 */
package com.valvino.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.webkit.WebView

/** slingshotFreeFlight 结束 → 还原 rotation；未被碰撞取消时触发落地弹跳。 */
internal class SlingshotFreeFlightListener(
    val render: WebView,
    val service: PetOverlayService,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        render.rotation = 0f
        if (service.collisionCancelling) return
        service.landingBounce(render)
    }
}

package com.valvino.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.webkit.WebView

/**
 * landing bounce 结束回调：
 *   - 清 squash scale / 清 isFlinging / 发送 idle 位置 / 安排 idle wander 与 idle 变化。
 */
internal class LandingBounceListener(
    private val render: WebView,
    private val service: PetOverlayService,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        render.scaleX = 1f
        render.scaleY = 1f
        // No collisionCancelling check here, so the fling always ends and the idle timers restart.
        service.isFlinging = false
        service.maybeSendMyPosition("idle", true)
        service.scheduleIdleWander()
        service.scheduleIdleVariety()
    }
}

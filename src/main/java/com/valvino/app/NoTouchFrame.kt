/*
 * A FrameLayout that rejects every touch event, so neither it nor its children ever handle a
 * touch.
 */
package com.valvino.app

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

/** FrameLayout 子类：`dispatchTouchEvent` 直接返回 false，不处理任何触摸。 */
internal class NoTouchFrame(context: Context) : FrameLayout(context) {
    /**
     * Returning false means the down event is not consumed, so no later events of that gesture
     * reach this view.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean = false
}

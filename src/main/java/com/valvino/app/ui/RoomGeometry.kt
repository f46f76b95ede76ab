/*
 * Maps PNG pixel coordinates to view pixels with one uniform scale and a centring offset, so the
 * image covers the whole view and any overflow falls at negative or beyond-view positions; the
 * companion constants are landmark points in those PNG coordinates.
 */
package com.valvino.app.ui

/**
 * 世界座標 → PNG 像素的等比「cover」映射：
 * PNG 等比放大到蓋滿畫面並置中，超出的邊裁掉。
 */
class RoomGeometry(viewW: Int, viewH: Int) {
    /**
     * The larger ratio wins. For a 1080x1920 view, s = max(1.268, 1.146) = 1.268, so offX = 0 and
     * offY = (1920 - 2124.5)/2 ≈ -102, which crops the top and bottom.
     */
    private val s = maxOf(viewW.toFloat() / IMG_W, viewH.toFloat() / IMG_H)
    private val offX = (viewW - IMG_W * s) / 2f
    private val offY = (viewH - IMG_H * s) / 2f
    fun x(imgX: Float) = offX + imgX * s
    fun y(imgY: Float) = offY + imgY * s
    val scale: Float get() = s

    companion object {
        const val IMG_W = RoomRenderer.W.toFloat()   // 852
        const val IMG_H = RoomRenderer.H.toFloat()   // 1676
        // 世界座標（PNG 像素）標示點
        const val BED_CX = 550f; const val BED_CY = 952f
        const val CLOCK_X = 306f; const val CLOCK_Y = 435f
        const val RUG_CX = 470f; const val RUG_CY = 1320f
        const val FLOOR_CX_MIN = 190f; const val FLOOR_CX_MAX = 660f
        const val FLOOR_CY_MIN = 1140f; const val FLOOR_CY_MAX = 1470f
    }
}

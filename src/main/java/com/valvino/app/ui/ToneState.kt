/*
 * Holds one minute's palette as built by TimeOfDay.stateAt.
 */
package com.valvino.app.ui

/** 一个时刻的完整调色板 */
class ToneState(
  /** 按通道 LUT：lut[channel][原亮度 0-255] → 输出 0-255。 */
  val lut: Array<IntArray>,
  val top: FloatArray, val mid: FloatArray, val hor: FloatArray, // 天空颜色 0-255
  val sun: Float, val lamp: Float, val stars: Float, val cloud: Float,
  val moonU: Float, val moonV: Float, val moonA: Float, val moonC: Float,
  val sunU: Float, val sunV: Float, val sunA: Float,
) {
  /**
   * The input level is clamped so any value indexes the 256-entry table, but channel must already
   * be 0..2.
   */
  fun map(channel: Int, value: Int): Int = lut[channel][value.coerceIn(0, 255)]
}

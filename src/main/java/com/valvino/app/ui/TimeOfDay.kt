/*
 * Computes the palette for a minute of the day. load parses room/keys.json once into key minutes
 * and per-key parameter vectors. paramsAt blends the four keys around a minute with a cubic that
 * wraps across midnight. stateAt unpacks the blended vector into a ToneState, and load must
 * succeed before it is called.
 */
package com.valvino.app.ui

import android.content.Context
import java.io.IOException
import java.util.Calendar
import kotlin.math.min
import org.json.JSONException
import org.json.JSONObject

/**
 * TimeOfDay：循环时间插值。
 *
 * 按"当前时刻"在 keys.json 的关键时刻之间做周期三次插值，得到该时刻的调色板参数；
 * 关键时刻首尾环绕（24h 周期），故任意时刻都可求值。
 */

object TimeOfDay {
  /**
   * Key minutes are read as ascending within 0..1439, and keyVec[k] holds the parameter vector for
   * keyMin[k].
   */
  private var keyMin = IntArray(0)
  private var keyVec: Array<FloatArray> = emptyArray()

  /** 解析 keys.json（只加载一次） */
  @Synchronized
  @Throws(IOException::class, JSONException::class)
  fun load(context: Context) {
    // A non-empty keyMin marks a finished load, so later calls return without rereading the asset.
    if (keyMin.isNotEmpty()) return
    val text = context.assets.open("room/keys.json").bufferedReader().use { it.readText() }
    val root = JSONObject(text)
    val km = root.getJSONArray("keymin")
    keyMin = IntArray(km.length()) { km.getInt(it) }
    val vecs = root.getJSONArray("vec")
    keyVec = Array(vecs.length()) { i ->
      val row = vecs.getJSONArray(i)
      FloatArray(row.length()) { row.getDouble(it).toFloat() }
    }
  }

  fun minuteNow(): Int {
    val c = Calendar.getInstance()
    // Gives the local minute of day, e.g. 14:05 gives 845.
    return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
  }

  /** 周期三次插值出参数向量（节点邻域 Catmull-Rom，恰过所有关键时刻） */
  private fun paramsAt(minute: Int): FloatArray {
    val n = keyMin.size
    var i = n - 1
    // i ends on the last key at or before minute; before the first key it wraps to the last.
    for (k in 0 until n) if (minute >= keyMin[k]) i = k
    // a, b and c are the next, previous and second-next keys, wrapping modulo n; with no keys
    // loaded, n is 0 and the modulo throws ArithmeticException.
    val a = (i + 1) % n; val b = (i - 1 + n) % n; val c = (a + 1) % n
    // Shifting wrapped neighbours by 1440 places them before or after m0 on one continuous time
    // line.
    val m0 = keyMin[i]; val m1 = keyMin[a] + if (a <= i) 1440 else 0
    val mm = keyMin[b] - if (b >= i) 1440 else 0; val m2 = keyMin[c] + if (c > i) 0 else 1440
    val h = (m1 - m0).toDouble()
    // With keys 360, 720 and 1080 and minute 100, i is the 1080 key and m1 = 1800, so h = 720 and
    // t = (100 + 1440 - 1080) / 720 ≈ 0.64.
    val t = (minute + (if (minute < m0) 1440 else 0) - m0) / h
    val t2 = t * t; val t3 = t2 * t
    // Hermite 基函数（恰过 p1/p2），切向按真实（环绕对齐）关键时刻间距归一化
    val b1 = 2 * t3 - 3 * t2 + 1
    val b2 = t3 - 2 * t2 + t
    val b3 = -2 * t3 + 3 * t2
    val b4 = t3 - t2
    // The tangents are neighbour differences scaled by h over their real span, which accounts for
    // uneven key spacing; the result is exactly p1 at t = 0 and exactly p2 at t = 1.
    val d1 = h / (m1 - mm)
    val d2 = h / (m2 - m0)
    val p0 = keyVec[b]; val p1 = keyVec[i]; val p2 = keyVec[a]; val p3 = keyVec[c]
    val out = FloatArray(p1.size)
    for (j in out.indices) {
      out[j] = (b1 * p1[j] + b2 * d1 * (p2[j] - p0[j]) + b3 * p2[j] + b4 * d2 * (p3[j] - p1[j])).toFloat()
    }
    return out
  }

  /** 取时刻 minute 的调色板 */
  fun stateAt(minute: Int): ToneState {
    val v = paramsAt(minute)
    // 每通道 33 个节点，分段线性插值出 256 级重映射 LUT
    val lut = Array(3) { IntArray(256) }
    for (ch in 0..2) for (u in 0..255) {
      // Entries 0..98 hold 33 nodes per channel, and u / 8 picks a segment: u = 100 gives pos
      // 12.5, halfway between nodes 12 and 13, while u = 255 ends at 31.875, so base + 1 stays
      // inside the channel.
      val pos = min(u / 8f, 31.9999f); val i = pos.toInt()
      val base = ch * 33 + i
      val r = v[base] + (v[base + 1] - v[base]) * (pos - i)
      lut[ch][u] = Math.round(r).coerceIn(0, 255)
    }
    // Sky colors clamp to 0..255 and intensities clamp to 0..1, while the moon and sun U/V
    // positions pass through unclamped.
    return ToneState(
      lut = lut,
      top = floatArrayOf(v[99].cl(), v[100].cl(), v[101].cl()),
      mid = floatArrayOf(v[102].cl(), v[103].cl(), v[104].cl()),
      hor = floatArrayOf(v[105].cl(), v[106].cl(), v[107].cl()),
      sun = v[108].coerceIn(0f, 1f),
      lamp = v[109].coerceIn(0f, 1f),
      stars = v[110].coerceIn(0f, 1f),
      cloud = v[111].coerceIn(0f, 1f),
      moonU = v[112],
      moonV = v[113],
      moonA = v[114].coerceIn(0f, 1f),
      moonC = v[115].coerceIn(0f, 1f),
      sunU = v[116],
      sunV = v[117],
      sunA = v[118].coerceIn(0f, 1f),
    )
  }

  private fun Float.cl() = coerceIn(0f, 255f)
}

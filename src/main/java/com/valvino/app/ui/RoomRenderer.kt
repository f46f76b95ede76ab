/*
 * Relights the room photo for a given minute of the day. load decodes two source photos and three
 * maps once, then builds sparse pixel lists for the sky and the lamps and seeds the star
 * positions. render calls load, gets a ToneState from TimeOfDay and runs renderLayer on each
 * photo. renderLayer writes every pixel of the caller's W*H arrays in four stages: night gain and
 * LUT, lamp blend, sky blend, then the glow. tmp is scratch space that skyColor fills and the next
 * blendPixel reads right away.
 */
package com.valvino.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * 房間相片光照合成。
 * 原圖 × gain map（日夜衰減）後套色調 LUT，再以 mask 混入燈光、天空（太陽/月亮/雲）與燈光光暈。
 */
class RoomRenderer(private val context: Context) {

    private lateinit var srcAsleep: IntArray
    private lateinit var srcEmpty: IntArray
    private lateinit var gainMap: IntArray          // 日夜衰減 gain（map_c）
    /**
     * These are parallel arrays: the pixel index, the sky blend weight from map_a red, and the
     * cloud cover from map_b red.
     */
    private lateinit var skyIdx: IntArray; private lateinit var skyW: FloatArray; private lateinit var skyCloud: FloatArray
    private lateinit var lampIdx: IntArray; private lateinit var lampW: FloatArray
    /**
     * The list is rebuilt from a fixed seed, so every run gets the same stars.
     */
    var stars: List<FloatArray> = emptyList(); private set   // [x,y,size,twPhase,twAmp]
    private var loaded = false

    // skyColor 結果暫存（避免逐像素配置）
    private val tmp = FloatArray(3)

    /**
     * A linear congruential step modulo 2^32, with its state kept in s[0]. Dividing by 2^32 gives
     * a value in [0, 1).
     */
    private fun rnd(s: LongArray): Float {
        var x = s[0]; x = (x * 1664525L + 1013904223L) and 0xFFFFFFFFL; s[0] = x
        return (x.toDouble() / 4294967296.0).toFloat()
    }

    /**
     * Every caller indexes the result up to N = W*H, so each asset must decode to exactly
     * 852x1676.
     */
    private fun decode(name: String): IntArray {
        // inScaled=false → 不依 asset 密度自動放大（原圖像 map 須逐像素對上）。
        val opts = BitmapFactory.Options().apply { inScaled = false; inPreferredConfig = Bitmap.Config.ARGB_8888 }
        val bmp = context.assets.open("room/$name").use { BitmapFactory.decodeStream(it, null, opts) }
            ?: throw IllegalStateException("cannot decode $name")
        val arr = IntArray(bmp.width * bmp.height)
        bmp.getPixels(arr, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        bmp.recycle()
        return arr
    }

    /**
     * 載入素材 + 計算天空/燈光 idx 與星星。進度經 0..1 回報。@Synchronized 防重算。
     */
    @Synchronized
    fun load(onProgress: ((Float) -> Unit)? = null) {
        // Later calls still report full progress, so a waiting UI can finish.
        if (loaded) { onProgress?.invoke(1f); return }
        onProgress?.invoke(0f)
        TimeOfDay.load(context)
        onProgress?.invoke(0.05f)
        srcAsleep = decode("room_day.jpg"); onProgress?.invoke(0.25f)
        srcEmpty = decode("room_day_empty.jpg"); onProgress?.invoke(0.45f)
        gainMap = decode("map_c.png"); onProgress?.invoke(0.6f)
        val mapA = decode("map_a.png"); onProgress?.invoke(0.75f)
        val mapB = decode("map_b.png"); onProgress?.invoke(0.9f)

        var nSky = 0; var nLamp = 0
        // The first pass only counts pixels so the arrays can be sized exactly. Red is the sky
        // weight and blue is the lamp weight, and values of 3 or below are dropped.
        for (i in 0 until N) { if ((mapA[i] shr 16 and 0xFF) > 3) nSky++; if ((mapA[i] and 0xFF) > 3) nLamp++ }
        skyIdx = IntArray(nSky); skyW = FloatArray(nSky); skyCloud = FloatArray(nSky)
        lampIdx = IntArray(nLamp); lampW = FloatArray(nLamp)
        var si = 0; var li = 0
        // The second pass uses the same threshold in the same order, so si and li end at nSky and
        // nLamp. For example, red 128 gives skyW ≈ 0.502.
        for (i in 0 until N) {
            val apx = mapA[i]
            val sw = (apx shr 16 and 0xFF); val lw = (apx and 0xFF)
            if (sw > 3) { skyIdx[si] = i; skyW[si] = sw / 255f; skyCloud[si] = (mapB[i] shr 16 and 0xFF) / 255f; si++ }
            if (lw > 3) { lampIdx[li] = i; lampW[li] = lw / 255f; li++ }
        }

        // 露點星星（seed 12345, WIN 內）
        val ss = longArrayOf(12345L)
        var guard = 0
        val st = ArrayList<FloatArray>()
        // Stars are capped at 70. The guard stops the loop after 5000 tries even if few window
        // pixels qualify.
        while (st.size < 70 && guard < 5000) {
            guard++
            val wx = WIN_X0 + rnd(ss) * (WIN_X1 - WIN_X0)
            // Only the upper 70% of the window's height is sampled.
            val wy = WIN_Y0 + rnd(ss) * (WIN_Y1 - WIN_Y0) * 0.7f
            val sz = 0.8f + rnd(ss) * 1.6f
            val phase = rnd(ss) * 6.28f
            val amp = 0.6f + rnd(ss) * 1.6f
            val ip = wy.toInt() * W + wx.toInt()
            // A star is kept only where the sky weight is above 200 and the cloud value is below
            // 40.
            val awin = (mapA[ip] shr 16 and 0xFF) > 200 && (mapB[ip] shr 16 and 0xFF) < 40
            if (awin) st.add(floatArrayOf(wx, wy, sz, phase, amp))
        }
        stars = st
        loaded = true
        onProgress?.invoke(1f)
    }

    /** 逐像素合成 → sleep / empty。回傳當下色調。 */
    fun render(minute: Int, outAsleep: IntArray, outEmpty: IntArray): ToneState {
        // After the first call, load returns at once.
        load()
        val st = TimeOfDay.stateAt(minute)
        renderLayer(srcAsleep, outAsleep, st)
        renderLayer(srcEmpty, outEmpty, st)
        return st
    }

    private fun renderLayer(src: IntArray, out: IntArray, st: ToneState) {
        val lr = st.lut[0]; val lg = st.lut[1]; val lb = st.lut[2]
        // At full daylight the gain map is skipped entirely.
        val gradActive = st.sun < 0.999f
        val dusk = 1f - st.sun
        for (i in 0 until N) {
            var r = (src[i] shr 16 and 0xFF).toFloat()
            var g = (src[i] shr 8 and 0xFF).toFloat()
            var b = (src[i] and 0xFF).toFloat()
            if (gradActive) {
                val gm = gainMap[i]
                // The 0.00392157 factor is 1/255, so the gain lies in [0.30, 1.30]. The multiplier
                // is 1 - (1 - g)·dusk: with gain byte 0 it is 0.30 at dusk = 1 and 0.65 at dusk =
                // 0.5.
                val gr = (gm shr 16 and 0xFF) * 0.00392157f + 0.30f
                val gg = (gm shr 8 and 0xFF) * 0.00392157f + 0.30f
                val gb = (gm and 0xFF) * 0.00392157f + 0.30f
                r *= 1f - (1f - gr) * dusk; g *= 1f - (1f - gg) * dusk; b *= 1f - (1f - gb) * dusk
            }
            // Each channel passes through its own LUT, indexed by the truncated float.
            out[i] = (0xFF shl 24) or (lr[r.toInt()] shl 16) or (lg[g.toInt()] shl 8) or lb[b.toInt()]
        }
        // 燈 / 螢幕：以原圖色暖化（綠 ×0.93、藍 ×0.78）混入
        val lamp = st.lamp
        if (lamp > 0.01f) {
            for (j in lampIdx.indices) {
                val p = lampIdx[j]
                val s = src[p]
                // The blend weight is the mask weight scaled by the lamp level.
                blendPixel(out, p, (s shr 16 and 0xFF).toFloat(), 0.93f * (s shr 8 and 0xFF), (s and 0xFF) * 0.78f, lampW[j] * lamp)
            }
        }
        // 天空（直接混入顯示色）
        for (j in skyIdx.indices) {
            // The flat index is split back into image x and y.
            val p = skyIdx[j]; val px = p % W; val py = p / W
            skyColor(st, px, py, skyCloud[j])
            blendPixel(out, p, tmp[0], tmp[1], tmp[2], skyW[j])
        }
        // The glow goes on after the sky, so it also lightens window pixels.
        addGlow(out, st)
    }

    /** out[p] += (target - out[p]) * w，target 已是「顯示色」（提亮後）。 */
    private fun blendPixel(out: IntArray, p: Int, tr: Float, tg: Float, tb: Float, w: Float) {
        // This is a linear blend with rounding and clamping. With out = 100, target = 200 and w =
        // 0.25, the result is 125.
        val bp = out[p]
        val ro = (bp shr 16 and 0xFF).toFloat(); val go = (bp shr 8 and 0xFF).toFloat(); val bo = (bp and 0xFF).toFloat()
        val nr = (ro + (tr - ro) * w + 0.5f).toInt().coerceIn(0, 255)
        val ng = (go + (tg - go) * w + 0.5f).toInt().coerceIn(0, 255)
        val nb = (bo + (tb - bo) * w + 0.5f).toInt().coerceIn(0, 255)
        out[p] = (0xFF shl 24) or (nr shl 16) or (ng shl 8) or nb
    }

    /** 天空底色 + 雲 + 太陽/月亮，全用 float 避免 <0/>255 溢出。結果放 tmp[0..2]（0..255）。 */
    private fun skyColor(st: ToneState, px: Int, py: Int, cl: Float) {
        // t runs from the window's top to its bottom. It blends top to mid over the first 40%,
        // then mid to hor over the next 45%, and the last 15% stays hor.
        val t = ((py - WIN_Y0) / (WIN_Y1 - WIN_Y0)).coerceIn(0f, 1f)
        var r: Float; var g: Float; var b: Float
        if (t < 0.4f) {
            val u = t / 0.4f; r = lerp(st.top[0], st.mid[0], u); g = lerp(st.top[1], st.mid[1], u); b = lerp(st.top[2], st.mid[2], u)
        } else {
            val u = ((t - 0.4f) / 0.45f).coerceIn(0f, 1f); r = lerp(st.mid[0], st.hor[0], u); g = lerp(st.mid[1], st.hor[1], u); b = lerp(st.mid[2], st.hor[2], u)
        }

        // 雲
        if (cl > 0.02f && st.cloud > 0f) {
            // Night cloud colour is a brightened mid. Day cloud colour is mid pulled 55% toward
            // near-white, and st.sun picks between the two.
            val dr = st.mid[0] * 1.5f + 15f; val dg = st.mid[1] * 1.5f + 15f; val db = st.mid[2] * 1.5f + 15f
            val tr = lerp(dr, lerp(st.mid[0], 255f, 0.55f), st.sun)
            val tg = lerp(dg, lerp(st.mid[1], 250f, 0.55f), st.sun)
            val tb = lerp(db, lerp(st.mid[2], 245f, 0.55f), st.sun)
            val mix = st.cloud * cl
            r += (tr - r) * mix; g += (tg - g) * mix; b += (tb - b) * mix
        }
        val winW = WIN_X1 - WIN_X0; val winH = WIN_Y1 - WIN_Y0

        // 太陽
        if (st.sunA > 0.01f) {
            val sX = st.sunU * winW + WIN_X0; val sY = st.sunV * winH + WIN_Y0
            val ddx = px - sX; val ddy = py - sY
            val sd2 = ddx * ddx + ddy * ddy
            // This is a Gaussian halo with a peak of 0.75·sunA. At 85 px it falls to exp(-0.5) ≈
            // 0.61 of that peak.
            val sg = st.sunA * exp(-sd2 / 14450f) * 0.75f
            r += (255f - r) * sg; g += (232f - g) * sg; b += (170f - b) * sg
            // The hard disc is full within 20 px and ramps to zero at 26 px.
            val sc = st.sunA * ((26f - sqrt(sd2)) / 6f).coerceIn(0f, 1f)
            r += (255f - r) * sc; g += (250f - g) * sc; b += (225f - b) * sc
        }
        // 月亮
        if (st.moonA > 0.01f) {
            val mX = st.moonU * winW + WIN_X0; val mY = st.moonV * winH + WIN_Y0
            val dxm = px - mX; val dym = py - mY
            // The halo takes the distance squared, the disc the distance itself.
            val md = sqrt(dxm * dxm + dym * dym)
            // The moon halo peaks at 0.30·moonA.
            val mg = st.moonA * exp(-md * md / 3907.2795f) * 0.30f
            r += (215f - r) * mg; g += (225f - g) * mg; b += (255f - b) * mg
            // The disc is full within 16 px and fades out by 18 px.
            var disc = ((18f - md) / 2f).coerceIn(0f, 1f)
            if (st.moonC > 0.02f) {
                // 月相：偏移圓遮出新月
                val shiftX = dxm - 12.75f * st.moonC * 1.25f
                val cd2 = shiftX * shiftX + dym * dym
                disc *= 1f - ((17.32f - sqrt(cd2)) / 2f).coerceIn(0f, 1f) * st.moonC
            }
            val mc = disc * st.moonA
            r += (250f - r) * mc; g += (246f - g) * mc; b += (224f - b) * mc
        }
        tmp[0] = r; tmp[1] = g; tmp[2] = b
    }

    private fun addGlow(out: IntArray, st: ToneState) {
        if (st.lamp < 0.02f) return
        for (light in LAMPS) {
            // Each lamp's strength is scaled by the current lamp level.
            val cx = light[0]; val cy = light[1]; val rad = light[2]; val str = light[3] * st.lamp
            // The bounding box of each lamp is clipped to the image.
            val x0 = maxOf(0, (cx - rad).toInt()); val x1 = minOf(W - 1, (cx + rad).toInt())
            val y0 = maxOf(0, (cy - rad).toInt()); val y1 = minOf(H - 1, (cy + rad).toInt())
            for (py in y0..y1) for (px in x0..x1) {
                val dx = px - cx; val dy = py - cy
                val d = sqrt(dx * dx + dy * dy)
                if (d >= rad) continue
                val t = d / rad
                // Inside 35% of the radius, alpha goes from str to 0.45·str and the colour from
                // (255,205,120) to (255,180,95). Outside, alpha falls to 0 at the edge and the
                // colour reaches (255,170,90). Both pieces meet at t = 0.35.
                val (al, gg, gb) = if (t <= 0.35f) {
                    val u = t / 0.35f
                    floatArrayOf((1f - u * 0.55f) * str, 205f - u * 25f, 120f - u * 25f)
                } else {
                    val u = (t - 0.35f) / 0.65f
                    floatArrayOf((1f - u) * (0.45f * str), 180f - u * 10f, 95f - u * 5f)
                }
                val gr = 255f   // screen 混色，紅通道光源為 255
                val p = py * W + px
                val bp = out[p]
                // Screen blend: 255 - (255 - a)(255 - b)/255. Because the red source is 255, the
                // red target is always 255.
                val tr = 255f - (255f - (bp shr 16 and 0xFF)) * (255f - gr) / 255f
                val tg = 255f - (255f - (bp shr 8 and 0xFF)) * (255f - gg) / 255f
                val tb = 255f - (255f - (bp and 0xFF)) * (255f - gb) / 255f
                blendPixel(out, p, tr, tg, tb, al)
            }
        }
    }

    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

    companion object {
        /**
         * This is the size every asset and output array must have. RoomGeometry also uses it.
         */
        const val W = 852; const val H = 1676
        private const val N = W * H
        // 窗戶範圍（原圖像素）
        private const val WIN_X0 = 474f; private const val WIN_X1 = 742f
        private const val WIN_Y0 = 190f; private const val WIN_Y1 = 672f
        // 燈光源 [cx, cy, radius, 強度]
        private val LAMPS = arrayOf(
            floatArrayOf(105f, 140f, 250f, 0.42f),
            floatArrayOf(262f, 282f, 120f, 0.34f),
            floatArrayOf(824f, 765f, 150f, 0.38f),
        )
    }
}

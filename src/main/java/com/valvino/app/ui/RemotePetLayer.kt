/*
 * Keeps one floating sprite per remote peer, created on the first positioned broadcast and then
 * driven by a main-thread Choreographer loop. update() stores each broadcast as a target with
 * velocity and stamps lastRxAt. Each frame, step() projects that target forward by the capped age,
 * eases the displayed state toward it, and pushes the result to the host windows through
 * applyPosition and updateVisibility. The loop stops itself once no pets remain, and the next
 * update() restarts it; bodies() and drags read or overwrite the same displayed state.
 */
package com.valvino.app.ui

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import com.valvino.app.net.RoomManager
import kotlin.math.exp
import kotlin.math.roundToInt

/**
 * 渲染房间里其他玩家的猫，并对它们做本地插值 + 外推。
 *   • 每只远端猫是一个独立的 WebView 精灵窗口，窗口由 [Host] 分配。
 *   • 每帧用 `Choreographer` 把显示状态向 target + v·age 收敛，age 截断在 250ms，
 *     避免掉包时猫往前冲跑飞了。
 *   • 情绪：happy/sleepy/wink 播放一段时间后自动回退到 idle。
 *   • 允许拖动远端猫，拖动中的新位置通过 [onControlMove] 报告出去。
 *   • [bodies] 把远端猫暴露成碰撞体，供悬浮猫躲避。
 */
class RemotePetLayer(
    private val context: Context,
    private val host: Host
) {
    /**
     * 宿主提供的窗口分配器与屏幕信息。
     */
    interface Host {
        /**
         * Returns false when the window could not be placed; createPet then destroys the WebView
         * and returns null, so nothing is stored and the next update for that peer tries again.
         */
        fun addView(view: View, x: Int, y: Int, w: Int, h: Int, touchable: Boolean): Boolean
        fun moveView(view: View, x: Int, y: Int, w: Int, h: Int)
        fun removeView(view: View)
        /** 好友猫尺寸（像素），每次创建远端猫时读取。 */
        val friendSizePx: Int
        /** 是否为远端猫创建可拖动的触摸视图。 */
        val allowTouch: Boolean
        val screenW: Int
        val screenH: Int
    }

    /**
     * 远端猫的碰撞体，由 [bodies] 返回，供悬浮猫躲避。
     */
    class Body(
        val id: String,
        val cx: Float,
        val cy: Float,
        val vx: Float,
        val vy: Float,
        val r: Float
    )

    /**
     * Converts pixel sizes into the CSS pixels used by the page in pageHtml.
     */
    private val density = context.resources.displayMetrics.density
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Insertion-ordered map from peer id to Pet; the frame loop and bodies() visit pets in that
     * order.
     */
    private val pets = linkedMapOf<String, Pet>()

    /**
     * Prevents posting the frame callback twice; a zero lastFrameNanos makes the next frame use a
     * default dt.
     */
    private var running = false
    private var lastFrameNanos = 0L

    /** 每帧回调，参数为本帧 dt（秒）。 */
    var onFrame: ((Float) -> Unit)? = null

    /** 拖动远端猫时回调其新位置（像素）。 */
    var onControlMove: ((peerId: String, x: Int, y: Int) -> Unit)? = null

    val isEmpty: Boolean get() = pets.isEmpty()

    /**
     * Positions and velocities arrive as fractions of the screen and are scaled by the current
     * size. Peers without a position are ignored, as are all broadcasts before the screen size is
     * known.
     */
    fun update(peer: RoomManager.PeerInfo) {
        if (!peer.hasPos) return
        val sw = host.screenW
        val sh = host.screenH
        if (sw <= 0 || sh <= 0) return

        // If createPet fails, the early return leaves the map untouched.
        val pet = pets[peer.peerId] ?: (createPet(peer) ?: return).also { pets[peer.peerId] = it }
        // 用户正在拖动这只远端猫时，不覆盖目标位置。
        if (!pet.dragging) {
            pet.targetX = peer.xFrac * sw
            pet.targetY = peer.yFrac * sh
        }
        // Velocity is stored even during a drag; step does not move a dragged pet, and bodies
        // reports zero velocity for it.
        pet.vx = peer.vxFrac * sw
        pet.vy = peer.vyFrac * sh
        pet.rotTarget = peer.rot
        pet.omega = peer.omega
        pet.sxTarget = peer.sx
        pet.syTarget = peer.sy
        pet.lastRxAt = SystemClock.elapsedRealtime()
        // Ignored while another mood is still playing, so repeated broadcasts of the same mood do
        // not restart its animation.
        playMood(pet, peer.mood)
        ensureRunning()
    }

    /**
     * Leaves the loop running; doFrame stops it when the map becomes empty.
     */
    fun remove(peerId: String) {
        val pet = pets.remove(peerId) ?: return
        destroyPet(pet)
    }

    fun clear() {
        // Releases each pet's pending mood reset, touch view and WebView before the map is
        // emptied.
        for (pet in pets.values.toList()) destroyPet(pet)
        pets.clear()
    }

    /**
     * Pets are kept; because running is now false, the next update() reposts the callback through
     * ensureRunning.
     */
    fun stop() {
        running = false
        try { Choreographer.getInstance().removeFrameCallback(frameCallback) } catch (_: Exception) {}
    }

    /** 给悬浮猫用的碰撞体列表，隐藏的猫不包含在内。 */
    fun bodies(): List<Body> {
        val out = ArrayList<Body>(pets.size)
        val nowMs = SystemClock.elapsedRealtime()
        for (pet in pets.values) {
            if (pet.hidden) continue
            // Velocity is reported only within FRESH_MS (400 ms) of the last broadcast and only
            // when the pet is not being dragged, so a stale or held cat acts as a still obstacle.
            val recent = nowMs - pet.lastRxAt < FRESH_MS
            out.add(
                Body(
                    id = pet.id,
                    cx = pet.dispX + pet.size / 2f,
                    cy = pet.dispY + pet.size / 2f,
                    vx = if (recent && !pet.dragging) pet.vx else 0f,
                    vy = if (recent && !pet.dragging) pet.vy else 0f,
                    r = pet.size * COLLISION_RADIUS
                )
            )
        }
        return out
    }

    // ── internals ────────────────────────────────────────────────────────────

    private fun pageHtml(gif: String, sizePx: Int): String {
        // Example: sizePx 150 at density 3 gives a 50 CSS-pixel image.
        val size = (sizePx / density).roundToInt()
        return """
            <!DOCTYPE html>
            <html>
            <head>
            <style>
              html, body {
                margin: 0;
                padding: 0;
                background: transparent;
                overflow: hidden;
                width: 100%;
                height: 100%;
                display: flex;
                align-items: center;
                justify-content: center;
              }
              img {
                width: ${size}px;
                height: ${size}px;
                object-fit: contain;
                -webkit-user-drag: none;
                -webkit-touch-callout: none;
                user-select: none;
                image-rendering: pixelated;
              }
            </style>
            </head>
            <body>
              <img src="$gif" draggable="false">
            </body>
            </html>
        """.trimIndent()
    }

    internal fun loadGif(view: WebView, gif: String, sizePx: Int) {
        // The asset base URL lets bare names such as "idle.gif" resolve inside the pet asset
        // folder.
        view.loadDataWithBaseURL(
            "file:///android_asset/pet/",
            pageHtml(gif, sizePx),
            "text/html",
            "utf-8",
            null
        )
    }

    private fun createPet(peer: RoomManager.PeerInfo): Pet? {
        val sizePx = host.friendSizePx
        // A non-positive size creates nothing and adds no window.
        if (sizePx <= 0) return null
        val view = WebView(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            settings.javaScriptEnabled = false
            settings.allowFileAccess = true
            isClickable = false
            isFocusable = false
        }
        loadGif(view, "idle.gif", sizePx)

        val pet = Pet(peer.peerId, view, sizePx)
        // 显示状态直接从第一条广播的位置起步，避免第一帧从 (0,0) 跳过去。
        pet.targetX = peer.xFrac * host.screenW
        pet.targetY = peer.yFrac * host.screenH
        pet.dispX = pet.targetX
        pet.dispY = pet.targetY
        pet.rotTarget = peer.rot
        pet.dispRot = peer.rot
        pet.sxTarget = peer.sx
        pet.syTarget = peer.sy
        pet.dispSx = peer.sx
        pet.dispSy = peer.sy
        pet.lastRxAt = SystemClock.elapsedRealtime()

        val x = pet.dispX.roundToInt()
        val y = pet.dispY.roundToInt()
        // The sprite window is a win-sized square centred on the cat. For size 100, win is 220 and
        // pad is 60, so the window starts 60 px up and left of the cat.
        if (!host.addView(view, x - pet.pad, y - pet.pad, pet.win, pet.win, false)) {
            try { view.destroy() } catch (_: Exception) {}
            return null
        }
        // Recording the placement lets the first applyPosition skip a redundant move.
        pet.appliedX = x
        pet.appliedY = y
        view.rotation = pet.dispRot
        view.scaleX = pet.dispSx
        view.scaleY = pet.dispSy

        // 触摸命中盒 —— 一个单独的透明视图，只覆盖猫本身大小的矩形，
        // 而不是整个放大的精灵窗口。
        if (host.allowTouch) {
            val touch = View(context).apply {
                setBackgroundColor(Color.TRANSPARENT)
            }
            // Only this hit box is touchable. If adding it fails, the pet still exists but cannot
            // be dragged.
            val ok = host.addView(touch, x, y, sizePx, sizePx, true)
            if (ok) {
                touch.setOnTouchListener { _, e -> handleTouch(pet, e) }
                pet.touchView = touch
            }
        }

        return pet
    }

    private fun destroyPet(pet: Pet) {
        // Cancelling the pending reset keeps it from loading idle.gif into a destroyed WebView.
        pet.moodReset?.let { handler.removeCallbacks(it) }
        pet.moodReset = null
        pet.touchView?.let { host.removeView(it) }
        pet.touchView = null
        host.removeView(pet.view)
        try { pet.view.stopLoading(); pet.view.destroy() } catch (_: Exception) {}
    }

    private fun playMood(pet: Pet, mood: String) {
        // "idle" and unknown moods do nothing; unknown names return from the when.
        if (mood == "idle" || pet.moodActive) return
        val gif = when (mood) {
            "happy" -> "happy.gif"
            "sleepy" -> "sleepy_blink.gif"
            "wink" -> "wink.gif"
            else -> return
        }
        val dur = when (mood) {
            "happy" -> HAPPY_MS
            "sleepy" -> SLEEPY_MS
            "wink" -> WINK_MS
            else -> return
        }
        pet.moodActive = true
        loadGif(pet.view, gif, pet.size)
        // Clearing moodActive lets the next mood play. Keeping the runnable lets destroyPet cancel
        // it.
        pet.moodReset = Runnable {
            pet.moodActive = false
            pet.moodReset = null
            loadGif(pet.view, "idle.gif", pet.size)
        }
        handler.postDelayed(pet.moodReset!!, dur)
    }

    /**
     * Drag anchors are shared by all pets and overwritten on every ACTION_DOWN.
     */
    private var dragStartX = 0f
    private var dragStartY = 0f
    private var dragRawX = 0f
    private var dragRawY = 0f

    private fun handleTouch(pet: Pet, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pet.dragging = true
                dragStartX = pet.dispX
                dragStartY = pet.dispY
                dragRawX = e.rawX
                dragRawY = e.rawY
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Keeps the whole cat on screen; a screen narrower than the cat clamps the
                // position to 0.
                val maxX = (host.screenW - pet.size).coerceAtLeast(0).toFloat()
                val maxY = (host.screenH - pet.size).coerceAtLeast(0).toFloat()
                // New position is the start display position plus the finger delta. Example: start
                // 200, down at raw 500, move to raw 530 gives 230.
                val nx = (dragStartX + e.rawX - dragRawX).coerceIn(0f, maxX)
                val ny = (dragStartY + e.rawY - dragRawY).coerceIn(0f, maxY)
                pet.dispX = nx
                pet.dispY = ny
                // 目标也钉在拖动位置上，速度清零，避免外推把猫拉走。
                pet.targetX = nx
                pet.targetY = ny
                pet.vx = 0f
                pet.vy = 0f
                applyPosition(pet)
                onControlMove?.invoke(pet.id, nx.roundToInt(), ny.roundToInt())
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // After release, the target stays at the release point until the next broadcast
                // replaces it.
                pet.dragging = false
                // 重置 rx 计时，让外推从松手位置重新开始计算 age。
                pet.lastRxAt = SystemClock.elapsedRealtime()
                return true
            }
        }
        return true
    }

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            if (!running) return
            // The first frame after a restart assumes 1/60 s. Later frames are clamped to 1–50 ms,
            // so a long pause cannot cause a large jump.
            val dt = if (lastFrameNanos == 0L) 1f / 60f
            else ((frameTimeNanos - lastFrameNanos) / 1_000_000_000f).coerceIn(0.001f, 0.05f)
            lastFrameNanos = frameTimeNanos
            val now = SystemClock.elapsedRealtime()
            // Iterates over a snapshot of the pets.
            for (pet in pets.values.toList()) step(pet, now, dt)
            onFrame?.invoke(dt)
            // Reschedules only while pets exist; otherwise running is cleared so ensureRunning can
            // restart the loop.
            if (pets.isNotEmpty()) {
                try { Choreographer.getInstance().postFrameCallback(this) }
                catch (_: Exception) { running = false }
            } else {
                running = false
            }
        }
    }

    private fun ensureRunning() {
        if (running) return
        if (pets.isEmpty()) return
        running = true
        lastFrameNanos = 0L
        try { Choreographer.getInstance().postFrameCallback(frameCallback) }
        catch (_: Exception) { running = false }
    }

    /** 每只远端猫每帧的外推 + 插值。 */
    private fun step(pet: Pet, nowMs: Long, dt: Float) {
        // Example: a broadcast 100 ms old with vx 300 px/s projects 30 px ahead. From 250 ms on,
        // the projection stops growing and fresh becomes false.
        val age = ((nowMs - pet.lastRxAt) / 1000f).coerceIn(0f, MAX_EXTRAPOLATE_S)
        val fresh = age < MAX_EXTRAPOLATE_S

        // 与帧率无关的指数平滑因子。
        val posAlpha = 1f - exp(-POS_SMOOTH * dt)

        val projX = pet.targetX + pet.vx * age
        val projY = pet.targetY + pet.vy * age
        // 数据过期（age 达到上限）后不再按角速度转动。
        val angVel = if (fresh) pet.omega else 0f

        if (!pet.dragging) {
            // While a pet is dragged, handleTouch sets its display position directly.
            pet.dispX = pet.dispX + (projX - pet.dispX) * posAlpha
            pet.dispY = pet.dispY + (projY - pet.dispY) * posAlpha
        }
        // 先顺着角速度走一步，再向外推后的目标角度收敛。
        val ang0 = pet.dispRot + angVel * dt
        // angleDiff takes the short way round, so going from 350 to 10 turns +20 degrees instead
        // of −340.
        pet.dispRot = ang0 + angleDiff(pet.rotTarget + angVel * age - ang0) * posAlpha
        // Once the angle passes ten turns it is folded back into −180..180, which gives the same
        // visual angle.
        if (pet.dispRot > 3600f || pet.dispRot < -3600f) {
            pet.dispRot = angleDiff(pet.dispRot)
        }
        // 缩放用同样的平滑方式，但响应更快（SCALE_SMOOTH）。
        val sAlpha = 1f - exp(-SCALE_SMOOTH * dt)
        pet.dispSx = pet.dispSx + (pet.sxTarget - pet.dispSx) * sAlpha
        pet.dispSy = pet.dispSy + (pet.syTarget - pet.dispSy) * sAlpha

        pet.view.rotation = pet.dispRot
        pet.view.scaleX = pet.dispSx
        pet.view.scaleY = pet.dispSy
        applyPosition(pet)
        updateVisibility(pet)
    }

    private fun applyPosition(pet: Pet) {
        val x = pet.dispX.roundToInt()
        val y = pet.dispY.roundToInt()
        // Skips moveView when the rounded position is unchanged.
        if (x == pet.appliedX && y == pet.appliedY) return
        pet.appliedX = x
        pet.appliedY = y
        host.moveView(pet.view, x - pet.pad, y - pet.pad, pet.win, pet.win)
        pet.touchView?.let { host.moveView(it, x, y, pet.size, pet.size) }
    }

    private fun updateVisibility(pet: Pet) {
        val w = host.screenW
        val h = host.screenH
        // A pet is hidden only when it lies entirely outside the screen. Its touch view becomes
        // GONE at the same time, so it cannot be hit.
        val offscreen = pet.dispX + pet.size < 0f || pet.dispX > w ||
            pet.dispY + pet.size < 0f || pet.dispY > h
        if (offscreen == pet.hidden) return
        pet.hidden = offscreen
        pet.view.visibility = if (offscreen) View.INVISIBLE else View.VISIBLE
        pet.touchView?.visibility = if (offscreen) View.GONE else View.VISIBLE
    }

    /**
     * Kotlin's % keeps the sign of the dividend: 540 gives 180, and −190 gives −190 + 360 = 170.
     */
    private fun angleDiff(a: Float): Float {
        var d = a % 360f
        if (d > 180f) d -= 360f
        if (d < -180f) d += 360f
        return d
    }

    private inner class Pet(
        val id: String,
        val view: WebView,
        val size: Int
    ) {
        // 显示状态。初始位置由 createPet 从第一条 PeerInfo 里填入。
        var dispX = 0f
        var dispY = 0f
        var dispRot = 0f
        var dispSx = 1f
        var dispSy = 1f

        // 来自上次广播的目标，外推基于 lastRxAt 计算。
        var targetX = 0f
        var targetY = 0f
        var vx = 0f
        var vy = 0f
        var omega = 0f
        var rotTarget = 0f
        var sxTarget = 1f
        var syTarget = 1f
        var lastRxAt = 0L

        var hidden = false
        var dragging = false
        var moodReset: Runnable? = null
        var moodActive = false

        /** 负责接收触摸的视图 —— 只在 allowTouch 且添加成功时才有（否则为空）。 */
        var touchView: View? = null

        /** 精灵窗口边长：猫尺寸的 WINDOW_RATIO 倍，给旋转 / 缩放留余量。 */
        val win: Int = (size * WINDOW_RATIO).toInt()
        /**
         * Half the extra window space on each side: size 100 gives win 220 and pad 60.
         */
        val pad: Int = (win - size) / 2

        /** 简单的 applied-position 缓存，以避免重复的 moveView。 */
        var appliedX = Int.MIN_VALUE
        var appliedY = Int.MIN_VALUE
    }

    companion object {
        /** 位置 / 旋转插值的平滑速率。 */
        private const val POS_SMOOTH = 18f
        /** 缩放插值的平滑速率。 */
        private const val SCALE_SMOOTH = 24f
        /** 外推使用的最大 age（秒）。 */
        private const val MAX_EXTRAPOLATE_S = 0.25f
        /** 当最近收到过广播时，远端猫算"新鲜"的时间窗口。 */
        private const val FRESH_MS = 400L
        /** 精灵窗口相对猫尺寸的比例。 */
        const val WINDOW_RATIO = 2.2f
        /** 给悬浮猫用的碰撞半径（相对于 cat 尺寸）。 */
        const val COLLISION_RADIUS = 0.34f

        private const val HAPPY_MS = 1900L
        private const val SLEEPY_MS = 1600L
        private const val WINK_MS = 900L
    }
}

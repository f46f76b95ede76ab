/*
 * Keeps a pet on screen over other apps, as a foreground service that owns its overlay windows.
 * onCreate sizes the pet from PetSettings and puts a transparent WebView sprite in a window larger
 * than the pet. With the touch fix it adds a separate touch window the size of the pet. Every move
 * writes petX and petY, then applyPosition repositions both windows. Touches become drags, tap
 * spins or flings, and handler runnables hop and change mood while idle. Poses go to RoomManager
 * as screen fractions. RemotePetLayer draws friends' pets through the Host methods, and its frame
 * callback drives the collision checks.
 */
package com.valvino.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import com.valvino.app.net.RoomManager
import com.valvino.app.ui.RemotePetLayer
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

/**
 * The floating pet: a WebView sprite in an overlay window over other apps, dragged, flung,
 * tapped and idling on its own. In a room it sends its pose and shows friends' pets through
 * [RemotePetLayer], with its own overlay windows.
 */
class PetOverlayService : Service(), RemotePetLayer.Host, RoomManager.Listener {
    /** Set while a collision cancels the hop or flight, so their listeners skip what follows. */
    internal var collisionCancelling = false
    /**
     * True from the start of a fling until a collision clears it or the landing ends it. Idle
     * wander postpones itself while this is set.
     */
    internal var isFlinging = false

    /**
     * Idle runnables and mood resets are posted here; onDestroy drops them all.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var wm: WindowManager
    private lateinit var render: WebView
    private lateinit var sprite: FrameLayout
    /**
     * Non-null only with the touch fix. applyPosition and onDestroy skip it otherwise.
     */
    private var touchView: View? = null
    private lateinit var remote: RemotePetLayer
    /**
     * sizePx is the pet's square. win is the sprite window, WINDOW_RATIO times larger. pad is the
     * margin on each side that centres the square in the window; for example, sizePx 200 with a
     * ratio of 1.5 gives win 300 and pad 50.
     */
    private var sizePx = 0
    private var win = 0
    private var pad = 0
    /**
     * Read once at creation. When true, applyPosition clamps the pet inside the screen.
     */
    private var contain = false

    /** Top-left of the pet's own square, in screen pixels. */
    private var petX = 0f
    private var petY = 0f
    /**
     * Velocity in px/s and spin in deg/s, sent with each pose and zeroed whenever motion stops.
     */
    private var vx = 0f
    private var vy = 0f
    private var omega = 0f
    /**
     * These animators are held so that touch, collision and onDestroy can cancel them.
     */
    private var hop: Animator? = null
    private var flight: Animator? = null
    private var squash: Animator? = null
    /**
     * The time of the last pose sent, used for throttling.
     */
    private var lastSentAt = 0L

    /**
     * Drag state: raw finger and pet positions at down, plus the last sample used for velocity.
     */
    private var dragging = false
    private var downRawX = 0f
    private var downRawY = 0f
    private var downX = 0f
    private var downY = 0f
    private var lastRawX = 0f
    private var lastRawY = 0f
    private var lastMoveAt = 0L

    /**
     * RemotePetLayer reads these. Friends are drawn at my pet's size, touching them follows
     * RoomManager's cross-control setting, and the screen size comes from display metrics.
     */
    override val friendSizePx: Int get() = sizePx
    override val allowTouch: Boolean get() = RoomManager.allowCrossControl
    override val screenW: Int get() = resources.displayMetrics.widthPixels
    override val screenH: Int get() = resources.displayMetrics.heightPixels

    private val idleWander = Runnable {
        // Postpones itself during a drag or fling. Otherwise it hops to a random top-left that
        // keeps the square on screen, for example x = 0.5 × (screenW − sizePx), and plans the next
        // wander when the hop ends.
        if (dragging || isFlinging) scheduleIdleWander()
        else hopTo(Random.nextFloat() * (screenW - sizePx), Random.nextFloat() * (screenH - sizePx)) { scheduleIdleWander() }
    }

    /**
     * Plays a random mood and forces a send so friends see it at once. After MOOD_MS (1900 ms) it
     * goes back to idle and only then plans the next mood.
     */
    private val idleVariety = Runnable {
        val mood = listOf("happy", "sleepy", "wink").random()
        remote.loadGif(render, MOOD_GIFS.getValue(mood), sizePx)
        maybeSendMyPosition(mood, true)
        handler.postDelayed({ remote.loadGif(render, "idle.gif", sizePx); scheduleIdleVariety() }, MOOD_MS)
    }

    /**
     * The service cannot be bound; it only runs as a started service.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The flag is set first, so the home screen reads it as running while setup continues.
        running = true
        // Called straight away because the home screen starts this service with
        // startForegroundService, which requires it soon after the start.
        startForeground(NOTIFICATION_ID, notification())
        wm = getSystemService(WindowManager::class.java)!!
        // The size is read once; a later change in settings takes effect on the next start.
        sizePx = (PetSettings.getPetSizeDp(this) * resources.displayMetrics.density).toInt()
        win = (sizePx * RemotePetLayer.WINDOW_RATIO).toInt()
        pad = (win - sizePx) / 2
        contain = PetSettings.getContainInScreen(this)
        remote = RemotePetLayer(this, this)
        // Collision checks run only from RemotePetLayer's frame callback, once per friends' frame.
        remote.onFrame = { checkCollision() }
        // Dragging a friend sends the target as fractions of my screen, so the peer can scale it
        // to its own.
        remote.onControlMove = { peerId, x, y -> RoomManager.sendControl(peerId, x / screenW.toFloat(), y / screenH.toFloat()) }

        render = WebView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            settings.allowFileAccess = true
        }
        remote.loadGif(render, "idle.gif", sizePx)
        // The pet starts centred horizontally, 60% of the way down the screen.
        petX = (screenW - sizePx) / 2f
        petY = screenH * 0.6f
        // With the touch fix the large sprite window lets touches through, and a window of the
        // pet's own size takes them.
        if (PetSettings.getTouchFix(this)) {
            sprite = NoTouchFrame(this).apply { addView(render) }
            // The sprite window is shifted up and left by pad, so the pet's square lands at petX,
            // petY. This window is untouchable.
            addView(sprite, petX.toInt() - pad, petY.toInt() - pad, win, win, false)
            touchView = View(this).apply { setBackgroundColor(Color.TRANSPARENT); setOnTouchListener { _, e -> onPetTouch(e) } }
            // The touch window sits exactly over the square and is the only one that takes
            // touches.
            addView(touchView!!, petX.toInt(), petY.toInt(), sizePx, sizePx, true)
        } else {
            sprite = FrameLayout(this).apply { addView(render) }
            // Without the fix, the WebView itself takes touches inside the large window.
            render.setOnTouchListener { _, e -> onPetTouch(e) }
            addView(sprite, petX.toInt() - pad, petY.toInt() - pad, win, win, true)
        }
        RoomManager.addListener(this)
        // Announces the starting pose at once, then starts both idle loops.
        maybeSendMyPosition("idle", true)
        scheduleIdleWander()
        scheduleIdleVariety()
    }

    override fun onDestroy() {
        running = false
        handler.removeCallbacksAndMessages(null)
        RoomManager.removeListener(this)
        // Set before the cancels, so the hop and flight listeners skip what would follow them.
        collisionCancelling = true
        listOfNotNull(hop, flight, squash).forEach { it.cancel() }
        // Tells peers the pet is gone before the windows are torn down.
        RoomManager.sendMyPetGone()
        remote.stop()
        remote.clear()
        touchView?.let { removeView(it) }
        removeView(sprite)
        // The WebView is destroyed only after its window has been removed.
        render.destroy()
        super.onDestroy()
    }

    private fun notification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)!!
        // Creates the low-importance channel that the startForeground notification needs.
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "بوبول شناور", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("بوبول روی صفحه است")
            .build()
    }

    // ── Windows (RemotePetLayer.Host) ────────────────────────────────

    override fun addView(view: View, x: Int, y: Int, w: Int, h: Int, touchable: Boolean): Boolean {
        // The window never takes focus, so input stays with the app below. No layout limits lets
        // it extend past the screen edges, and an untouchable window passes touches through.
        val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
            if (touchable) 0 else WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        val lp = WindowManager.LayoutParams(w, h, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, flags, PixelFormat.TRANSLUCENT)
        lp.gravity = Gravity.TOP or Gravity.START
        lp.x = x; lp.y = y
        // Returns false instead of throwing when WindowManager.addView throws a RuntimeException.
        return try { wm.addView(view, lp); true } catch (e: RuntimeException) { false }
    }

    override fun moveView(view: View, x: Int, y: Int, w: Int, h: Int) {
        // Views whose layout params are not window params are ignored.
        val lp = view.layoutParams as? WindowManager.LayoutParams ?: return
        lp.x = x; lp.y = y; lp.width = w; lp.height = h
        wm.updateViewLayout(view, lp)
    }

    override fun removeView(view: View) = wm.removeView(view)

    // ── Room events ──────────────────────────────────────────────────

    override fun onPeerUpdated(peer: RoomManager.PeerInfo) = remote.update(peer)
    override fun onPeerLeft(peerId: String) = remote.remove(peerId)
    override fun onPeerHidden(peerId: String) = remote.remove(peerId)
    override fun onRoomEnded(reason: RoomManager.LeaveReason) = remote.clear()
    /**
     * Maps a peer's control onto my screen; for example, 0.5 on a 1080 px wide screen is x 540.
     * The hop passes no end action.
     */
    override fun onControlReceived(xFrac: Float, yFrac: Float) = hopTo(xFrac * screenW, yFrac * screenH, null)

    // ── Position ─────────────────────────────────────────────────────

    private fun applyPosition() {
        if (contain) {
            // coerceAtLeast(0) keeps the range valid when the pet is larger than the screen.
            petX = petX.coerceIn(0f, (screenW - sizePx).coerceAtLeast(0).toFloat())
            petY = petY.coerceIn(0f, (screenH - sizePx).coerceAtLeast(0).toFloat())
        }
        // Both windows follow the pet: the sprite window offset by pad, the touch window exactly
        // on the square.
        moveView(sprite, petX.toInt() - pad, petY.toInt() - pad, win, win)
        touchView?.let { moveView(it, petX.toInt(), petY.toInt(), sizePx, sizePx) }
    }

    /** Sends my pose as fractions of the screen, at most every SEND_MS unless [force]. */
    internal fun maybeSendMyPosition(mood: String, force: Boolean) {
        // Uses a monotonic clock, so changes to the wall clock do not affect the throttle.
        val now = SystemClock.elapsedRealtime()
        // For example, of two calls 40 ms apart only the first sends, unless force is set.
        if (!force && now - lastSentAt < SEND_MS) return
        lastSentAt = now
        val w = screenW.toFloat(); val h = screenH.toFloat()
        // A pet wholly off screen, which is possible without contain, is reported as gone instead
        // of at a position.
        if (petX + sizePx < 0f || petX > w || petY + sizePx < 0f || petY > h) return RoomManager.sendMyPetGone()
        // Velocity is divided by the screen size too, so peers get screen fractions per second.
        RoomManager.sendMyPosition(petX / w, petY / h, mood, vx / w, vy / h, render.rotation, omega, render.scaleX, render.scaleY)
    }

    // ── Moves ────────────────────────────────────────────────────────

    @SuppressLint("ClickableViewAccessibility")
    private fun onPetTouch(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new touch stops any hop or flight, so the finger takes over.
                hop?.cancel(); flight?.cancel()
                dragging = false
                downRawX = e.rawX; downRawY = e.rawY; downX = petX; downY = petY
                lastRawX = e.rawX; lastRawY = e.rawY; lastMoveAt = e.eventTime
                vx = 0f; vy = 0f
            }
            MotionEvent.ACTION_MOVE -> {
                // Until the finger moves TOUCH_SLOP_DP (8 dp, 16 px at density 2), the touch stays
                // a tap.
                if (!dragging && hypot(e.rawX - downRawX, e.rawY - downRawY) < TOUCH_SLOP_DP * resources.displayMetrics.density) return true
                dragging = true
                // dt has a floor of 1 ms, so events with the same time do not divide by zero.
                val dt = ((e.eventTime - lastMoveAt).coerceAtLeast(1L)) / 1000f
                // For example, 30 px in 10 ms gives 3000 px/s.
                vx = (e.rawX - lastRawX) / dt; vy = (e.rawY - lastRawY) / dt
                lastRawX = e.rawX; lastRawY = e.rawY; lastMoveAt = e.eventTime
                // The position follows the total offset since down, so rounding in single steps
                // does not build up.
                petX = downX + e.rawX - downRawX; petY = downY + e.rawY - downRawY
                applyPosition()
                maybeSendMyPosition("idle", false)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A touch that never left the slop counts as a tap and spins the pet.
                if (!dragging) { spinInPlace(); return true }
                dragging = false
                // A release above FLING_MIN_DP (600 dp/s, 1200 px/s at density 2) flings.
                // Otherwise the pet stays where it was dropped, its pose is forced out and wander
                // is planned again.
                if (hypot(vx, vy) > FLING_MIN_DP * resources.displayMetrics.density) freeFlight()
                else { vx = 0f; vy = 0f; maybeSendMyPosition("idle", true); scheduleIdleWander() }
            }
        }
        return true
    }

    /** Slingshot flight from the release speed, slowing down and spinning, ending in a landing bounce. */
    private fun freeFlight() {
        isFlinging = true
        // Idle wander is removed so it cannot start a hop during the flight.
        handler.removeCallbacks(idleWander)
        val x0 = petX; val y0 = petY; val vx0 = vx; val vy0 = vy
        // The spin direction follows the horizontal direction of the release.
        omega = (if (vx0 >= 0f) 1f else -1f) * SPIN_DEG_S
        // Animates time in seconds, 0 to 1.1, rather than a fraction, so t feeds the physics
        // directly.
        flight = ValueAnimator.ofFloat(0f, FLIGHT_MS / 1000f).apply {
            duration = FLIGHT_MS
            addUpdateListener {
                val t = it.animatedValue as Float
                // Velocity v0·e^(−kt) integrates to v0(1 − e^(−kt))/k. For example, 2000 px/s over
                // the full 1.1 s (decay about 0.064) covers about 749 px.
                val decay = exp(-FRICTION * t)
                petX = x0 + vx0 * (1f - decay) / FRICTION
                petY = y0 + vy0 * (1f - decay) / FRICTION
                vx = vx0 * decay; vy = vy0 * decay
                // Rotation grows linearly, reaching 540 × 1.1 = 594 degrees at the end.
                render.rotation = omega * t
                applyPosition()
                maybeSendMyPosition("idle", false)
            }
            addListener(object : AnimatorListenerAdapter() {
                // Runs on both finish and cancel, so motion values never outlive the flight.
                override fun onAnimationEnd(animation: Animator) { vx = 0f; vy = 0f; omega = 0f }
            })
            addListener(SlingshotFreeFlightListener(render, this@PetOverlayService))
            start()
        }
    }

    /** The squash on landing; LandingBounceListener ends the fling. */
    internal fun landingBounce(render: WebView) {
        // Squashes wide, then stretches tall, then returns to 1 over BOUNCE_MS. It is stored in
        // squash so a collision does not start a second squash on top of it.
        squash = ObjectAnimator.ofPropertyValuesHolder(
            render,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.25f, 0.92f, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.75f, 1.08f, 1f)
        ).apply {
            duration = BOUNCE_MS
            addListener(LandingBounceListener(render, this@PetOverlayService))
            start()
        }
    }

    private fun spinInPlace() {
        ObjectAnimator.ofFloat(render, View.ROTATION, 0f, 360f).apply {
            duration = SPIN_MS
            // Each frame may send the pose, throttled, so peers see the rotation.
            addUpdateListener { maybeSendMyPosition("idle", false) }
            addListener(SpinInPlaceListener(render))
            start()
        }
    }

    /** Hops the pet's top-left to (x, y); HopToListener reports the end and calls [onEnd]. */
    private fun hopTo(x: Float, y: Float, onEnd: (() -> Unit)?) {
        // Cancels any hop in progress; the new arc starts from wherever the pet is now.
        hop?.cancel()
        val x0 = petX; val y0 = petY
        // The arc is HOP_DP high, for example 80 px at density 2. The target is not clamped here;
        // applyPosition clamps it when contain is on.
        val height = HOP_DP * resources.displayMetrics.density
        hop = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = HOP_MS
            addUpdateListener {
                val t = it.animatedFraction
                petX = x0 + (x - x0) * t
                petY = y0 + (y - y0) * t - height * sin(PI * t).toFloat()
                // The sprite stretches up to 1.1 at mid-hop.
                render.scaleY = 1f + 0.1f * sin(PI * t).toFloat()
                applyPosition()
                maybeSendMyPosition("idle", false)
            }
            addListener(HopToListener(render, this@PetOverlayService, onEnd))
            start()
        }
    }

    internal fun scheduleIdleWander() {
        handler.removeCallbacks(idleWander)
        // The delay is 6000 to 13999 ms; removing first keeps at most one wander pending.
        handler.postDelayed(idleWander, Random.nextLong(6000L, 14000L))
    }

    internal fun scheduleIdleVariety() {
        handler.removeCallbacks(idleVariety)
        // The delay is 8000 to 15999 ms.
        handler.postDelayed(idleVariety, Random.nextLong(8000L, 16000L))
    }

    // ── Collision ────────────────────────────────────────────────────

    /** On each friends' frame: when my pet overlaps a friend, stop the move, push out and squash. */
    private fun checkCollision() {
        // The drag wins: no collision is resolved while a finger holds the pet.
        if (dragging) return
        val r = sizePx * RemotePetLayer.COLLISION_RADIUS
        for (b in remote.bodies()) {
            // dx and dy run from the friend's centre to my centre.
            val dx = petX + sizePx / 2f - b.cx
            val dy = petY + sizePx / 2f - b.cy
            val d = hypot(dx, dy)
            // For example, radii of 60 and 60 with centres 100 px apart overlap by 20 px.
            val overlap = r + b.r - d
            if (overlap <= 0f) continue
            // The flag covers only the cancels, so the listeners can tell this stop comes from a
            // collision.
            collisionCancelling = true
            hop?.cancel(); flight?.cancel()
            collisionCancelling = false
            isFlinging = false
            vx = 0f; vy = 0f; omega = 0f
            // Out along the line between the centres, or sideways when they coincide.
            if (d < 0.5f) petX += overlap else { petX += dx / d * overlap; petY += dy / d * overlap }
            applyPosition()
            // A squash that is already running, from a landing or an earlier hit, is left alone,
            // so two animators do not fight over scale.
            if (squash?.isRunning != true) {
                squash = ObjectAnimator.ofPropertyValuesHolder(
                    render,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.85f, 1f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.15f, 1f)
                ).apply { duration = SQUASH_MS; addListener(CollisionFeedbackListener(render)); start() }
            }
            // Only the first overlapping friend is handled on each frame; any others are handled
            // on later frames.
            maybeSendMyPosition("idle", true)
            scheduleIdleWander()
            return
        }
    }

    companion object {
        /** True while the service runs; the home screen's button reads it. */
        var running = false
            private set

        private const val NOTIFICATION_ID = 7
        private const val CHANNEL_ID = "floating_pet"
        /**
         * SEND_MS caps unforced pose messages at ten per second.
         */
        private const val SEND_MS = 100L
        private const val MOOD_MS = 1900L
        private val MOOD_GIFS = mapOf("happy" to "happy.gif", "sleepy" to "sleepy_blink.gif", "wink" to "wink.gif")
        private const val TOUCH_SLOP_DP = 8f
        private const val FLING_MIN_DP = 600f
        private const val FRICTION = 2.5f
        private const val FLIGHT_MS = 1100L
        private const val SPIN_DEG_S = 540f
        private const val BOUNCE_MS = 360L
        private const val SPIN_MS = 600L
        private const val HOP_DP = 40f
        private const val HOP_MS = 520L
        private const val SQUASH_MS = 260L
    }
}

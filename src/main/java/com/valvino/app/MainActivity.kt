/*
 * Builds the home screen in code and runs its timing on one main-thread Handler. onCreate stacks
 * the room picture, a star layer, a hidden pet frame, a progress label and the bottom controls. A
 * background thread then loads RoomRenderer and renders two bitmaps for the current minute: one
 * with the pet asleep in bed and one empty. showRoom installs them and puts the frame over the
 * bed. A tap on the frame swaps in the empty picture and hops the pet to the rug. Once scheduled,
 * the wander and mood runnables keep rescheduling themselves until onDestroy clears the handler.
 */
package com.valvino.app

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.valvino.app.ui.RoomGeometry
import com.valvino.app.ui.RoomPanel
import com.valvino.app.ui.RoomRenderer
import com.valvino.app.ui.TimeOfDay
import com.valvino.app.ui.ToneState
import com.valvino.app.ui.UiStyle
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * Home screen: the room photo lit for the current minute, the home pet asleep in bed, the
 * settings, the floating pet and the multiplayer button. Views are built in code.
 */
class MainActivity : AppCompatActivity() {
    /** Load progress 0..1 of RoomRenderer.load, written on the UI thread. */
    internal var rendererFraction = 0f

    /**
     * All delayed work goes through this handler so that onDestroy can drop it in one call: wander
     * steps, mood changes and mood resets.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The loading thread is the first to touch this. drawStars reads its stars only after tone is
     * set, so drawing does not force creation earlier.
     */
    private val renderer by lazy { RoomRenderer(applicationContext) }
    private lateinit var root: FrameLayout
    private lateinit var scene: ImageView
    private lateinit var starsView: View
    private lateinit var loadText: TextView
    private lateinit var homePet: FrameLayout
    private lateinit var homeSprite: WebView
    private lateinit var floatButton: Button
    private lateinit var settingsCard: LinearLayout
    /**
     * Built on its first show, after root exists. Its callback starts the floating pet the same
     * way the float button does.
     */
    private val roomPanel by lazy { RoomPanel(this, root) { startFloatingPet() } }

    /**
     * Null until showRoom runs. drawStars treats null as a star level of zero.
     */
    private var tone: ToneState? = null
    /**
     * wakeUpHomePet does nothing while this is null, so the pet cannot be woken before the room
     * has rendered.
     */
    private var emptyPicture: Bitmap? = null
    /**
     * Nothing here sets this back to false, so the wake-up runs once per activity instance.
     */
    private var homeAwake = false
    /**
     * Side of the square pet frame in pixels. Positions subtract half of it to centre the frame on
     * a world point.
     */
    private var homePetPx = 0
    /**
     * Holds the action between requestNearbyPermissionsThen and the permission result. A second
     * request made before the result arrives replaces it.
     */
    private var pendingNearbyAction: (() -> Unit)? = null
    /**
     * Reused for every star; only its alpha changes from star to star.
     */
    private val starPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    /** Walks the awake pet to a random point of the floor box, then plans the next walk. */
    private val homeWanderRunnable = Runnable {
        // This is a uniform point inside the floor box, in world units. For example, nextFloat
        // returning 0.5 on both axes gives the box's midpoint.
        val x = RoomGeometry.FLOOR_CX_MIN + Random.nextFloat() * (RoomGeometry.FLOOR_CX_MAX - RoomGeometry.FLOOR_CX_MIN)
        val y = RoomGeometry.FLOOR_CY_MIN + Random.nextFloat() * (RoomGeometry.FLOOR_CY_MAX - RoomGeometry.FLOOR_CY_MIN)
        // A hop of 0 makes moveHomePet walk in a straight line over WALK_MS.
        moveHomePet(x, y, 0f, HomeWanderCallback)
        // The next walk is planned as this one starts. The shortest delay, 4000 ms, exceeds
        // WALK_MS of 1600 ms, so walks started here do not overlap.
        scheduleHomeWander()
    }

    /** Plays one random mood, back to idle after it, then plans the next. */
    private val homeIdleRunnable = Runnable {
        // Loads one of three mood GIFs into the sprite WebView.
        showHomeGif(listOf("happy.gif", "sleepy_blink.gif", "wink.gif").random())
        // After HOME_MOOD_MS (1800 ms) the idle GIF returns. The next mood is planned only then,
        // so a new mood cannot start while one is playing.
        handler.postDelayed({ showHomeGif("idle.gif"); scheduleHomeIdleVariety() }, HOME_MOOD_MS)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        // A plain colour fills the screen until the picture arrives.
        root = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#402A2A")) }
        // CENTER_CROP is the cover mapping of RoomGeometry.
        scene = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; layoutParams = FrameLayout.LayoutParams(-1, -1) }
        // The order of the addView calls sets the drawing order, bottom to top: picture, stars,
        // pet frame, load label, controls.
        root.addView(scene)
        // Stars live on a separate transparent layer, so they can animate every frame without
        // redrawing the room bitmap.
        starsView = object : View(this) {
            override fun onDraw(canvas: Canvas) { drawStars(canvas, this) }
        }.apply { layoutParams = FrameLayout.LayoutParams(-1, -1) }
        root.addView(starsView)

        // The sprite takes no touches (NoTouchFrame), so the frame around it gets the tap.
        homePetPx = (HOME_PET_DP * density).toInt()
        homeSprite = WebView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            settings.allowFileAccess = true
            layoutParams = FrameLayout.LayoutParams(-1, -1)
        }
        homePet = FrameLayout(this).apply {
            addView(NoTouchFrame(this@MainActivity).apply { addView(homeSprite) })
            layoutParams = FrameLayout.LayoutParams(homePetPx, homePetPx)
            // Until woken, the pet is the one in the asleep picture and this frame only takes the tap.
            alpha = 0f
            visibility = View.GONE
            setOnClickListener { wakeUpHomePet() }
        }
        // The sprite is preloaded while the frame is still hidden, so it is ready when the pet is
        // woken.
        showHomeGif("idle.gif")
        root.addView(homePet)

        loadText = TextView(this).apply {
            UiStyle.styleBody(this); background = UiStyle.cardBackground(this@MainActivity)
            val p = (16 * density).toInt(); setPadding(p, p, p, p)
            layoutParams = FrameLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER }
        }
        root.addView(loadText)
        root.addView(controls(density))
        setContentView(root)
        // Shows 0% before loading starts, since rendererFraction begins at 0.
        updateLoadProgress()
        // This must come after setContentView and the addView calls. The thread later posts
        // showRoom, which reads root's size and removes loadText.
        startRoomLoading()
    }

    override fun onResume() {
        super.onResume()
        // Relabels the button from the service's static flag, so the label matches the service's
        // state when the user comes back to this screen.
        floatButton.text = if (PetOverlayService.running) "توقف بوبول" else "بوبول شناور"
    }

    override fun onDestroy() {
        // Drops pending wander, mood and mood-reset posts, so none of them runs against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Builds the bottom bar: the settings card sits above a row of three buttons.
     */
    private fun controls(density: Float): LinearLayout {
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val p = (16 * density).toInt(); setPadding(p, p, p, p)
            layoutParams = FrameLayout.LayoutParams(-1, -2).apply { gravity = Gravity.BOTTOM }
        }
        // settingsCard is assigned here, before the settings button that toggles it is created.
        settingsCard = settingsCard(density).apply { visibility = View.GONE }
        bar.addView(settingsCard)
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Zero width with weight 1 splits the row into three equal parts, with 4 dp margins on
        // both sides of each button.
        fun weighted() = LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = (4 * density).toInt(); marginEnd = (4 * density).toInt() }
        row.addView(Button(this).apply { text = "🐾 چندنفره"; UiStyle.styleMainButton(this); layoutParams = weighted(); setOnClickListener { roomPanel.show() } })
        // floatButton is assigned here, so onResume can read it after onCreate.
        floatButton = Button(this).apply { text = "بوبول شناور"; UiStyle.styleSecondaryButton(this); layoutParams = weighted(); setOnClickListener { toggleFloatingPet() } }
        row.addView(floatButton)
        row.addView(Button(this).apply {
            text = "تنظیمات"; UiStyle.styleSecondaryButton(this); layoutParams = weighted()
            // Each tap toggles the card between VISIBLE and GONE; the card starts GONE.
            setOnClickListener { settingsCard.visibility = if (settingsCard.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        })
        bar.addView(row)
        return bar
    }

    /** Pet size, contain in screen and touch fix, each saved through PetSettings at once. */
    private fun settingsCard(density: Float) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = UiStyle.cardBackground(this@MainActivity)
        val p = (20 * density).toInt(); setPadding(p, p, p, p)
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = (12 * density).toInt() }
        addView(TextView(this@MainActivity).apply { text = "تنظیمات بوبول"; UiStyle.styleTitle(this) })
        val ctx = this@MainActivity
        val sizeText = TextView(ctx).apply { UiStyle.styleBody(this) }
        fun showSize(dp: Int) { sizeText.text = "اندازه‌ی بوبول: $dp" }
        showSize(PetSettings.getPetSizeDp(ctx))
        addView(sizeText)
        addView(SeekBar(ctx).apply {
            // The bar runs from 0 to MAX minus MIN, and every step adds to MIN_SIZE_DP. With the
            // bounds the test expects, 90 and 200, max is 110 and progress 10 stores 100 dp.
            max = PetSettings.MAX_SIZE_DP - PetSettings.MIN_SIZE_DP
            // The starting position is the saved size minus the minimum.
            progress = PetSettings.getPetSizeDp(ctx) - PetSettings.MIN_SIZE_DP
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // This saves on every change, including changes made in code, because fromUser is
                // ignored. The test relies on that when it sets progress directly.
                override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) {
                    PetSettings.setPetSizeDp(ctx, PetSettings.MIN_SIZE_DP + value)
                    showSize(PetSettings.MIN_SIZE_DP + value)
                }
                override fun onStartTrackingTouch(bar: SeekBar) {}
                override fun onStopTrackingTouch(bar: SeekBar) {}
            })
        })
        addView(CheckBox(ctx).apply {
            text = "بوبول داخل صفحه بمونه"; setTextColor(Color.parseColor("#6B3B3B"))
            isChecked = PetSettings.getContainInScreen(ctx)
            // The value is saved at once. PetOverlayService reads it only in its onCreate, so a
            // floating pet that is already running keeps the old value until it is started again.
            setOnCheckedChangeListener { _, on -> PetSettings.setContainInScreen(ctx, on) }
        })
        addView(CheckBox(ctx).apply {
            text = "رفع مشکل لمس"; setTextColor(Color.parseColor("#6B3B3B"))
            isChecked = PetSettings.getTouchFix(ctx)
            // The touch fix is also read only when the service starts; it decides whether a
            // separate touch window is created.
            setOnCheckedChangeListener { _, on -> PetSettings.setTouchFix(ctx, on) }
        })
    }

    // ── Room scene ──────────────────────────────────────────────────

    /** Loads and lights the room off the UI thread; progress comes through StartRoomLoadingCallback. */
    private fun startRoomLoading() {
        // Load, render and bitmap creation all run on this background thread; only showRoom is
        // posted back to the UI thread.
        Thread {
            renderer.load(StartRoomLoadingCallback(this))
            // These are two ARGB buffers of W times H ints, filled by render: one with the pet
            // asleep and one without it.
            val asleep = IntArray(RoomRenderer.W * RoomRenderer.H)
            val empty = IntArray(RoomRenderer.W * RoomRenderer.H)
            // The minute is read only once. Nothing here renders again, so the lighting stays as
            // it was when loading ran.
            val st = renderer.render(TimeOfDay.minuteNow(), asleep, empty)
            val a = Bitmap.createBitmap(asleep, RoomRenderer.W, RoomRenderer.H, Bitmap.Config.ARGB_8888)
            val e = Bitmap.createBitmap(empty, RoomRenderer.W, RoomRenderer.H, Bitmap.Config.ARGB_8888)
            // If the activity is destroyed before this runs, showRoom returns at once.
            runOnUiThread { showRoom(st, a, e) }
        }.start()
    }

    /**
     * Runs on the UI thread. For example, a fraction of 0.456 shows 46%.
     */
    internal fun updateLoadProgress() {
        loadText.text = "در حال آماده‌سازی اتاق... ${(rendererFraction * 100).roundToInt()}%"
    }

    private fun showRoom(st: ToneState, asleep: Bitmap, empty: Bitmap) {
        // Guards against a render that finishes after the activity has gone.
        if (isDestroyed) return
        tone = st
        emptyPicture = empty
        // The asleep picture is shown unless the pet is already awake.
        scene.setImageBitmap(if (homeAwake) empty else asleep)
        // The label is removed only here, so it stays up for the whole load.
        root.removeView(loadText)
        // The pet waits on the bed, over the one in the asleep picture.
        val g = RoomGeometry(root.width, root.height)
        // The frame's left edge is the bed's screen x minus half the frame. For example, 96 dp at
        // density 2 is 192 px, so the frame starts 96 px left of the bed point.
        homePet.x = g.x(RoomGeometry.BED_CX) - homePetPx / 2f
        homePet.y = g.y(RoomGeometry.BED_CY) - homePetPx / 2f
        // The frame is now visible but still at alpha 0, so it only catches the tap.
        homePet.visibility = View.VISIBLE
        // Starts the star loop; drawStars keeps invalidating itself while stars are showing.
        starsView.invalidate()
    }

    /** Stars over the window at the tone's level, each twinkling by its phase and amplitude. */
    private fun drawStars(canvas: Canvas, view: View) {
        val level = tone?.stars ?: 0f
        // Below 0.01 the method returns without posting another frame, so the loop stops until
        // something invalidates the view again.
        if (level < 0.01f) return
        val g = RoomGeometry(view.width, view.height)
        // Seconds since boot drive the twinkle.
        val t = SystemClock.uptimeMillis() / 1000f
        for (s in renderer.stars) {
            // As used here, s[0] and s[1] are the world position, s[2] the radius, s[3] the phase
            // and s[4] the depth. Brightness swings between 1 and 1 minus 0.4 times s[4]; for
            // example, s[4] of 1 dips to 0.6.
            val twinkle = 1f - 0.4f * s[4] * (0.5f + 0.5f * sin(t * 2f + s[3]))
            // Alpha scales with both the level and the twinkle, then is clamped. For example, a
            // level of 0.5 and a twinkle of 0.8 give 102.
            starPaint.alpha = (255f * level * twinkle).coerceIn(0f, 255f).toInt()
            // Position and radius go from world units to screen pixels through the same cover
            // mapping as the picture.
            canvas.drawCircle(g.x(s[0]), g.y(s[1]), s[2] * g.scale, starPaint)
        }
        // Asks for the next animation frame, which makes this a per-frame loop while stars are
        // visible.
        view.postInvalidateOnAnimation()
    }

    // ── Home pet ───────────────────────────────────────────────────

    private fun showHomeGif(gif: String) {
        // The asset pet folder is the base URL, so the relative src resolves there. The image
        // fills the frame on a transparent page.
        homeSprite.loadDataWithBaseURL(
            "file:///android_asset/pet/",
            "<html><body style=\"margin:0;background:transparent\"><img src=\"$gif\" style=\"width:100%;height:100%\"></body></html>",
            "text/html", "utf-8", null
        )
    }

    /** The empty picture shows and the pet hops out of bed onto the rug. */
    private fun wakeUpHomePet() {
        // Ignores taps once the pet is awake, and also before the room has rendered.
        if (homeAwake || emptyPicture == null) return
        homeAwake = true
        // The painted sleeping pet disappears as the frame's sprite becomes opaque, so it looks
        // like one pet leaving the bed.
        scene.setImageBitmap(emptyPicture)
        homePet.alpha = 1f
        // A positive hop selects HOP_MS and an arc. WakeUpHomePetCallback is what runs when the
        // hop ends.
        moveHomePet(RoomGeometry.RUG_CX, RoomGeometry.RUG_CY, HOP_DP * resources.displayMetrics.density, WakeUpHomePetCallback(this))
    }

    /** Moves the pet's centre to a world point, hopping [hop] pixels high on the way. */
    private fun moveHomePet(worldX: Float, worldY: Float, hop: Float, onEnd: () -> Unit) {
        // The geometry is rebuilt from root's current size on every call, so a change in size is
        // picked up by the next move.
        val g = RoomGeometry(root.width, root.height)
        // The move starts from wherever the frame is now, including partway through an earlier
        // move.
        val x0 = homePet.x; val y0 = homePet.y
        // The target is the frame's top-left, placed so the frame is centred on the world point.
        val x1 = g.x(worldX) - homePetPx / 2f; val y1 = g.y(worldY) - homePetPx / 2f
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = if (hop > 0f) HOP_MS else WALK_MS
            addUpdateListener {
                val t = it.animatedFraction
                homePet.x = x0 + (x1 - x0) * t
                // The path is a straight line lifted by a sine arc. At t = 0.5 the pet is hop
                // pixels above the midpoint, for example 60 dp at density 2 is 120 px; with a hop
                // of 0 it walks flat.
                homePet.y = y0 + (y1 - y0) * t - hop * sin(PI * t).toFloat()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) = onEnd()
            })
            start()
        }
    }

    internal fun scheduleHomeWander() {
        // Removing first keeps at most one wander pending, however often this is called.
        handler.removeCallbacks(homeWanderRunnable)
        // nextLong excludes its upper bound, so the delay is 4000 to 8999 ms.
        handler.postDelayed(homeWanderRunnable, Random.nextLong(4000L, 9000L))
    }

    internal fun scheduleHomeIdleVariety() {
        handler.removeCallbacks(homeIdleRunnable)
        // The delay is 5000 to 11999 ms; removing first keeps at most one mood pending.
        handler.postDelayed(homeIdleRunnable, Random.nextLong(5000L, 12000L))
    }

    // ── Floating pet ───────────────────────────────────────────────

    private fun toggleFloatingPet() {
        // Reads the service's static flag. When the service is not running, the start path may
        // open the permission screen instead.
        if (!PetOverlayService.running) return startFloatingPet()
        stopService(Intent(this, PetOverlayService::class.java))
        // The label resets at once, without waiting for the service to finish stopping.
        floatButton.text = "بوبول شناور"
    }

    /** Starts the floating pet, or sends the user to the overlay permission screen first. */
    private fun startFloatingPet() {
        // Without the overlay permission nothing starts. The user must grant it and tap again;
        // onResume refreshes the label when they return.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "اول اجازه‌ی نمایش روی برنامه‌های دیگه رو بده", Toast.LENGTH_LONG).show()
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            return
        }
        // Started as a foreground service; the service calls startForeground in its onCreate.
        startForegroundService(Intent(this, PetOverlayService::class.java))
        // The label flips at once, before the service's own running flag is set.
        floatButton.text = "توقف بوبول"
    }

    // ── Nearby permissions ─────────────────────────────────────────

    /** Runs [action] once every permission that Nearby needs at this SDK level is granted. */
    fun requestNearbyPermissionsThen(action: () -> Unit) {
        // Only permissions not yet granted are requested. When none are missing, the action runs
        // right away on this call.
        val missing = nearbyPermissions().filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return action()
        pendingNearbyAction = action
        // The action now waits for onRequestPermissionsResult with REQUEST_NEARBY.
        requestPermissions(missing.toTypedArray(), REQUEST_NEARBY)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for any other request code are ignored, and the pending action is kept.
        if (requestCode != REQUEST_NEARBY) return
        val action = pendingNearbyAction
        // Cleared before anything runs, so one result fires its action once at most.
        pendingNearbyAction = null
        // Every permission must be granted. An empty result array counts as a refusal, as does a
        // single denial.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) action?.invoke()
        else Toast.makeText(this, "بدون این دسترسی‌ها بازی چندنفره کار نمی‌کنه", Toast.LENGTH_LONG).show()
    }

    /**
     * Chooses the set by SDK level. 33 and up: three Bluetooth permissions plus
     * NEARBY_WIFI_DEVICES. 31 and 32: those Bluetooth permissions plus fine location. 29 and 30:
     * fine location alone. Older levels: coarse location.
     */
    private fun nearbyPermissions(): List<String> = when {
        Build.VERSION.SDK_INT >= 33 -> listOf(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES
        )
        Build.VERSION.SDK_INT >= 31 -> listOf(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
        )
        Build.VERSION.SDK_INT >= 29 -> listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        else -> listOf(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    private companion object {
        /**
         * Sizes are in dp and durations in ms. REQUEST_NEARBY is only matched against the
         * permission result.
         */
        const val REQUEST_NEARBY = 41
        const val HOME_PET_DP = 96
        const val HOP_DP = 60
        const val HOP_MS = 700L
        const val WALK_MS = 1600L
        const val HOME_MOOD_MS = 1800L
    }
}

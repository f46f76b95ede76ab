/*
 * Shows a modal multiplayer overlay on the root layout: a translucent dim view that closes the
 * panel when tapped, and a centred card whose contents are swapped screen by screen. Each screen
 * method first empties the card and then rebuilds it, so only one screen exists at a time. A
 * RoomManager listener is added in show and removed in dismiss, and it redraws the card only while
 * a room screen (host waiting or connected) is showing. Callbacks from RoomManager are posted back
 * to the UI thread before they touch any view.
 */
package com.valvino.app.ui

import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.valvino.app.MainActivity
import com.valvino.app.net.RoomManager

/**
 * Multiplayer room panel shown over [root]: a dimmed background with a card holding
 * the menu, guide, host/join screens and the waiting or connected room screen.
 */
class RoomPanel(
    private val activity: MainActivity,
    private val root: FrameLayout,
    private val onRoomJoinedOrHosted: () -> Unit,
) {
    /**
     * Both views are non-null only between show and dismiss, and show uses a non-null dim to tell
     * that the panel is already open.
     */
    private var dim: View? = null
    private var card: LinearLayout? = null
    /**
     * Set only by the host-waiting and connected screens and reset by clearCard, so state changes
     * never overwrite the menu, guide, host or join screens.
     */
    private var inRoomScreen = false

    // Auto-update the room screen when the connection state changes (e.g. someone connects while we wait)
    private val stateListener = object : RoomManager.Listener {
        // The callback may come from any thread, so the redraw is posted to the UI thread.
        override fun onRoomStateChanged() = activity.runOnUiThread { refreshRoomScreen() }
    }

    fun show() {
        // A second call while the panel is open does nothing, which keeps a single overlay and a
        // single listener registration.
        if (dim != null) return
        RoomManager.addListener(stateListener)
        val density = activity.resources.displayMetrics.density
        // The dim view's elevation of 16 is below the card's 24, so the card draws above it; a tap
        // outside the card lands on the dim view and dismisses.
        dim = View(activity).apply {
            setBackgroundColor(Color.parseColor("#B3402A2A"))
            elevation = 16f
            layoutParams = FrameLayout.LayoutParams(-1, -1)
            setOnClickListener { dismiss() }
            root.addView(this)
        }
        card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = UiStyle.cardBackground(activity)
            val p = (24 * density).toInt()
            setPadding(p, p, p, p)
            elevation = 24f
            // The width is 85% of the screen's pixel width (for example 1080 px gives 918 px) and
            // the height wraps the content (-2).
            layoutParams = FrameLayout.LayoutParams((activity.resources.displayMetrics.widthPixels * 0.85f).toInt(), -2).apply { gravity = Gravity.CENTER }
            root.addView(this)
        }
        // Reopening the panel while still in a room skips the menu and goes straight to the room
        // screen.
        if (RoomManager.isInRoom) showRoomScreen() else showMenu()
    }

    fun dismiss() {
        // This is also safe to run when the panel is not showing, because listOfNotNull skips null
        // views. Once card is null, pending callbacks and screen methods return early.
        RoomManager.removeListener(stateListener)
        inRoomScreen = false
        listOfNotNull(dim, card).forEach { root.removeView(it) }
        dim = null; card = null
    }

    /**
     * Every screen method calls this first, and only showConnected and showHostWaiting set the
     * flag back to true.
     */
    private fun clearCard() { inRoomScreen = false; card?.removeAllViews() }
    /** Room screen: host-waiting or connected (falls back to the menu when not in a room). */
    private fun showRoomScreen() {
        if (!RoomManager.isInRoom) { showMenu(); return }
        // A host with nobody connected yet gets the waiting screen with the code. A host with
        // players and any joined player get the connected screen.
        if (RoomManager.isHost && !RoomManager.isConnectedWithOthers) showHostWaiting(RoomManager.roomCode ?: "")
        else showConnected()
    }
    /**
     * Redraws only when the panel is open and a room screen is current, so a refresh never pulls
     * the user off another screen.
     */
    private fun refreshRoomScreen() { if (inRoomScreen && card != null) showRoomScreen() }

    /** Room screen for joined players, or for the host once others have connected. */
    private fun showConnected() {
        clearCard()
        // A null card means the panel was dismissed, so nothing is drawn.
        val c = card ?: return
        inRoomScreen = true
        c.addView(title("🐾 بازی چندنفره"))
        val host = RoomManager.isHost; val room = RoomManager.roomCode
        c.addView(body(if (host) "تو سازنده‌ی این اتاق هستی" else "به اتاق وصل هستی"))
        // Only the host is shown the room code, so it can be shared again after players have
        // connected.
        if (host && room != null) {
            c.addView(TextView(activity).apply {
                text = room; UiStyle.styleCodeDisplay(this); gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = (4 * density()).toInt(); bottomMargin = (12 * density()).toInt() }
            })
        }
        c.addView(body("${RoomManager.playerCount} نفر در اتاق هستن ✨"))
        c.addView(spacer(8))
        // Both buttons call RoomManager.leaveRoom. The host must confirm first in a dialog, while
        // a joined player leaves at once and the panel closes.
        if (host) c.addView(Button(activity).apply { text = "منحل کردن اتاق"; UiStyle.styleMainButton(this); layoutParams = LinearLayout.LayoutParams(-1, -2); setOnClickListener { confirmDissolve() } })
        else c.addView(Button(activity).apply { text = "خروج از اتاق"; UiStyle.styleMainButton(this); layoutParams = LinearLayout.LayoutParams(-1, -2); setOnClickListener { RoomManager.leaveRoom(); dismiss() } })
        c.addView(spacer(12))
        c.addView(Button(activity).apply { text = "بستن"; UiStyle.styleSecondaryButton(this); layoutParams = LinearLayout.LayoutParams(-1, -2); setOnClickListener { dismiss() } })
    }
    private fun confirmDissolve() {
        // The negative button has no action and only closes the dialog; the positive button leaves
        // the room and closes the panel.
        AlertDialog.Builder(activity)
            .setTitle("منحل کردن اتاق")
            .setMessage("با منحل کردن اتاق، همه‌ی بازیکن‌ها از بازی چندنفره خارج می‌شن. مطمئنی؟")
            .setPositiveButton("منحل کن") { _, _ -> RoomManager.leaveRoom(); dismiss() }
            .setNegativeButton("نه", null).show()
    }

    /**
     * Converts dp to pixels. For example, 16 dp at density 2.5 gives 40 px after truncation.
     */
    private fun density() = activity.resources.displayMetrics.density
    private fun title(s: String) = TextView(activity).apply { text = s; UiStyle.styleTitle(this); gravity = Gravity.CENTER; layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = (16 * density()).toInt() } }
    private fun body(s: String) = TextView(activity).apply { text = s; UiStyle.styleBody(this); gravity = Gravity.CENTER; layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = (12 * density()).toInt() } }
    private fun spacer(dp: Int) = View(activity).apply { layoutParams = LinearLayout.LayoutParams(-1, (dp * density()).toInt()) }

    private fun showMenu() {
        clearCard(); val c = card ?: return
        c.addView(title("🐾 بازی چندنفره"))
        c.addView(body("اتاق بساز یا با کد یکی دیگه وصل شو"))
        c.addView(spacer(8))
        c.addView(Button(activity).apply { text = "ساخت اتاق"; UiStyle.styleMainButton(this); layoutParams = LinearLayout.LayoutParams(-1, -2); setOnClickListener { showHostScreen() } })
        c.addView(spacer(12))
        c.addView(Button(activity).apply { text = "پیوستن به اتاق"; UiStyle.styleSecondaryButton(this); layoutParams = LinearLayout.LayoutParams(-1, -2); setOnClickListener { showJoinScreen() } })
        c.addView(spacer(12))
        c.addView(Button(activity).apply { text = "راهنمای اتصال ❓"; UiStyle.styleSecondaryButton(this); layoutParams = LinearLayout.LayoutParams(-1, -2); setOnClickListener { showGuide() } })
        c.addView(spacer(12))
        c.addView(Button(activity).apply { text = "بستن"; UiStyle.styleSecondaryButton(this); layoutParams = LinearLayout.LayoutParams(-1, -2); setOnClickListener { dismiss() } })
    }

    /** Connection guide. */
    private fun showGuide() {
        clearCard(); val c = card ?: return
        c.addView(title("راهنمای اتصال"))
        // The ScrollView has a fixed height of 320 dp, so the long guide scrolls inside the card
        // instead of stretching it.
        val sv = ScrollView(activity).apply { layoutParams = LinearLayout.LayoutParams(-1, (320 * density()).toInt()) }
        // Right-to-left text direction combined with START gravity aligns the Persian text to the
        // right edge.
        val text = TextView(activity).apply { text = guideText(); UiStyle.styleBody(this); gravity = Gravity.START; textDirection = View.TEXT_DIRECTION_RTL }
        sv.addView(text); c.addView(sv); c.addView(spacer(12))
        c.addView(backButton { showMenu() })
    }
    private fun guideText(): String = """بازی چندنفره از طریق وای‌فای کار می‌کنه. فقط کافیه:

📡 اتصال:
۱. هر دو گوشی باید به یک وای‌فای وصل باشن (مثلاً وای‌فای خونه)،
۲. یا یکی از گوشی‌ها هات‌اسپات/اینترنتِ اشتراکی روشن کنه و اون یکی بهش وصل بشه.
۳. وقتی برنامه اجازه‌ی وای‌فای/دستگاه‌های اطراف رو خواست، «اجازه بده» رو بزن.

🎮 مراحل بازی:
۱. یک نفر رو «ساخت اتاق» بزنه و کدِ ۵ کاراکتری رو به بقیه بده.
۲. بقیه رو «پیوستن به اتاق» بزنن و همون کد رو وارد کنن.
۳. تا وقتی بازی می‌کنید، برنامه باید باز/فعال بمونه.

🚪 خروج:
هر بازیکن با دکمه‌ی «🐾 چندنفره» و بعد «خروج از اتاق» می‌تونه خودش خارج بشه.

⚠️ اگه سازنده‌ی اتاق، اتاق رو «منحل» کنه، بازی چندنفره برای همه تموم می‌شه."""

    private fun showHostScreen() {
        clearCard(); val c = card ?: return
        c.addView(title("ساخت اتاق"))
        // The checkbox is read only when the create button is pressed, and its value is passed to
        // hostRoom.
        val allowControl = CheckBox(activity).apply { text = "بقیه بتونن بوبولِ همدیگه رو هم کنترل کنن"; setTextColor(Color.parseColor("#6B3B3B")); c.addView(this) }
        c.addView(spacer(12))
        val status = body("برای ساخت اتاق دکمه‌ی زیر رو بزن"); c.addView(status)
        val startBtn = Button(activity).apply { text = "ساخت اتاق"; UiStyle.styleMainButton(this); layoutParams = LinearLayout.LayoutParams(-1, -2); c.addView(this) }
        startBtn.setOnClickListener {
            // Everything below runs inside the block handed to requestNearbyPermissionsThen. The
            // button is disabled to block repeated host attempts, and only the error callback
            // enables it again.
            activity.requestNearbyPermissionsThen {
                startBtn.isEnabled = false; status.text = "در حال آماده‌سازی..."
                // RoomManager is initialised on every attempt, right before hosting.
                RoomManager.init(activity)
                // On success, the generated code leads to the waiting screen. On error, the button
                // is enabled again and the message is shown. Both paths are marshalled to the UI
                // thread.
                RoomManager.hostRoom("میزبان", allowControl.isChecked,
                    { code -> activity.runOnUiThread { showHostWaiting(code) } },
                    { msg -> activity.runOnUiThread { startBtn.isEnabled = true; status.text = "خطا: $msg" } })
            }
        }
        c.addView(spacer(12)); c.addView(backButton { showMenu() })
    }
    /**
     * Setting inRoomScreen here lets the state listener replace this screen with the connected
     * screen once others connect.
     */
    private fun showHostWaiting(code: String) {
        clearCard(); val c = card ?: return
        inRoomScreen = true
        c.addView(title("اتاق ساخته شد!"))
        c.addView(body("این کد رو به بقیه بده تا وصل بشن:"))
        c.addView(TextView(activity).apply { text = code; UiStyle.styleCodeDisplay(this); gravity = Gravity.CENTER; layoutParams = LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = (8 * density()).toInt(); bottomMargin = (16 * density()).toInt() } })
        c.addView(body("در انتظار اتصال بقیه... (۰ نفر وصل شدن)"))
        c.addView(spacer(12))
        // Start closes the panel and runs onRoomJoinedOrHosted without waiting for anyone to
        // connect.
        c.addView(Button(activity).apply { text = "شروع"; UiStyle.styleMainButton(this); layoutParams = LinearLayout.LayoutParams(-1, -2); setOnClickListener { dismiss(); onRoomJoinedOrHosted() } })
        c.addView(spacer(8))
        // Cancelling leaves the room but keeps the panel open on the menu.
        c.addView(Button(activity).apply { text = "لغو اتاق"; UiStyle.styleSecondaryButton(this); layoutParams = LinearLayout.LayoutParams(-1, -2); setOnClickListener { RoomManager.leaveRoom(); showMenu() } })
    }
    private fun showJoinScreen() {
        clearCard(); val c = card ?: return
        c.addView(title("پیوستن به اتاق"))
        c.addView(body("کدِ ۵ کاراکتری رو وارد کن"))
        val input = EditText(activity).apply { hint = "مثلاً A3F7Q"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS; gravity = Gravity.CENTER; UiStyle.styleInput(this); layoutParams = LinearLayout.LayoutParams(-1, -2); c.addView(this) }
        c.addView(spacer(12))
        val status = body(""); c.addView(status)
        val joinBtn = Button(activity).apply { text = "تایید و اتصال"; UiStyle.styleMainButton(this); layoutParams = LinearLayout.LayoutParams(-1, -2); c.addView(this) }
        joinBtn.setOnClickListener {
            // The input is trimmed first, and the check below sets only a minimum length, so
            // longer input is passed on to joinRoom unchanged.
            val code = input.text.toString().trim()
            // Codes shorter than the 5 characters of a room code after trimming are rejected
            // here, before any permission request or network call.
            if (code.length < 5) { status.text = "کد رو کامل وارد کن"; return@setOnClickListener }
            activity.requestNearbyPermissionsThen {
                joinBtn.isEnabled = false; status.text = "در حال جست‌وجو..."
                RoomManager.init(activity)
                RoomManager.joinRoom(code, "بازیکن") { ok, msg ->
                    activity.runOnUiThread {
                        // The join result can arrive after the panel was dismissed. The null-card
                        // check stops the callback from updating views that are no longer
                        // attached.
                        if (card == null) return@runOnUiThread
                        joinBtn.isEnabled = true
                        // On success, the panel closes before the caller's callback runs. On
                        // failure, RoomManager's message is shown, or a default text when it is
                        // null.
                        if (ok) { dismiss(); onRoomJoinedOrHosted() } else status.text = msg ?: "اتصال ناموفق بود"
                    }
                }
            }
        }
        // Any pending join is cancelled before returning to the menu, so a late success cannot
        // close the panel from another screen.
        c.addView(spacer(12)); c.addView(backButton { RoomManager.cancelJoin(); showMenu() })
    }
    /**
     * Builds the shared secondary-styled back button used by the guide, host and join screens.
     */
    private fun backButton(onClick: () -> Unit) = Button(activity).apply { text = "برگشت"; UiStyle.styleSecondaryButton(this); layoutParams = LinearLayout.LayoutParams(-1, -2); setOnClickListener { onClick() } }
}

/*
 * Drives the home screen's multiplayer panel through its visible button labels and checks
 * RoomManager's state, the texts shown, what a Phone receives, and whether PetOverlayService was
 * started. setUp grants the Bluetooth, nearby Wi-Fi and overlay permissions, launches the home
 * screen and opens the panel; tearDown ends any room and cuts the phone's links. click() runs the
 * main looper after each press, and long idles move the clock past RoomManager's join timeout.
 */
package com.valvino.app

import android.Manifest
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.valvino.app.Phone.Companion.idle
import com.valvino.app.net.RoomManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

/** The multiplayer panel on the home screen, reaching rooms through the Nearby stand-in. */
@RunWith(RobolectricTestRunner::class)
class RoomPanelTest {
    private val phone = Phone()
    private lateinit var activity: MainActivity

    @Before fun setUp() {
        // Granted before launch, so the activity has them from its start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES
        )
        // Overlay drawing is reported as allowed; two tests expect the pet service to start.
        ShadowSettings.setCanDrawOverlays(true)
        activity = launchHome()
        activity.click("🐾 چندنفره")
    }

    @After fun tearDown() = Phone.cleanUp(phone)

    /**
     * The room code is the one shown text of exactly five characters from A–Z and 2–9; this fails
     * if none or several match.
     */
    private fun code() = activity.texts().single { it.matches(Regex("[A-Z2-9]{5}")) }

    /**
     * nextStartedService takes the oldest started service off the queue, so each call checks the
     * next one; it gives false when there is none.
     */
    private fun startedFloatingPet() =
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.component?.className == PetOverlayService::class.java.name

    @Test fun hostingShowsTheCodeWaitsCancelsAndStarts() {
        // The same label is clicked twice before the room exists.
        activity.click("ساخت اتاق")
        activity.click("ساخت اتاق")
        assertTrue(activity.texts().contains("اتاق ساخته شد!"))
        // The code on screen is RoomManager's code.
        assertEquals(RoomManager.roomCode, code())
        activity.click("لغو اتاق")
        assertFalse(RoomManager.isInRoom)
        assertTrue(activity.texts().contains("اتاق بساز یا با کد یکی دیگه وصل شو"))

        activity.click("ساخت اتاق")
        activity.click("ساخت اتاق")
        // The phone joins with the code read off the screen.
        phone.join(code())
        assertTrue(activity.texts().contains("2 نفر در اتاق هستن ✨"))
        activity.click("بستن")
        activity.click("🐾 چندنفره")
        assertTrue(activity.texts().contains("تو سازنده‌ی این اتاق هستی"))
        activity.click("منحل کردن اتاق")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The room closes only once the dialog is confirmed, and then CLOSE goes out.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("CLOSE", phone.kinds().last())
        assertFalse(RoomManager.isInRoom)

        activity.click("🐾 چندنفره")
        activity.click("ساخت اتاق")
        activity.click("ساخت اتاق")
        activity.click("شروع")
        assertFalse(activity.texts().contains("اتاق ساخته شد!"))
        assertTrue(startedFloatingPet())
    }

    @Test fun anErrorWhileHostingIsShownAndTheButtonCanRetry() {
        activity.click("ساخت اتاق")
        phone.host("BUSYY")
        // RoomManager joins the phone's room outside the panel, so hosting from the panel then
        // fails with the same error RoomManager.hostRoom reports while already in a room, and the
        // button stays enabled for another try.
        RoomManager.joinRoom("BUSYY", "me") { _, _ -> }
        idle()
        activity.click("ساخت اتاق")
        assertTrue(activity.texts().contains("خطا: اول باید از اتاق فعلی خارج بشی"))
        assertTrue(activity.shown().first { it is android.widget.Button && it.text == "ساخت اتاق" }.isEnabled)
    }

    @Test fun joiningChecksTheCodeSearchesAndFailsOrSucceeds() {
        activity.click("پیوستن به اتاق")
        val input = activity.shown().filterIsInstance<EditText>().single()
        // Two characters are rejected before any search starts.
        input.setText("AB")
        activity.click("تایید و اتصال")
        assertTrue(activity.texts().contains("کد رو کامل وارد کن"))

        input.setText("NOBOD")
        activity.click("تایید و اتصال")
        assertTrue(activity.texts().contains("در حال جست‌وجو..."))
        // 31 s passes RoomManager's join timeout, which fires between 29 s and 30.5 s.
        idle(31_000)
        assertTrue(activity.texts().any { it.startsWith("کدی پیدا نشد") })

        // Back cancels a search in progress.
        activity.click("تایید و اتصال")
        activity.click("برگشت")
        // After Back, the phone advertising the code must not pull RoomManager into its room.
        phone.host("NOBOD")
        idle(31_000)
        assertFalse(RoomManager.isInRoom)

        activity.click("پیوستن به اتاق")
        // Lower case is accepted and finds the room advertised as NOBOD.
        activity.shown().filterIsInstance<EditText>().single().setText("nobod")
        activity.click("تایید و اتصال")
        assertTrue(RoomManager.isInRoom)
        assertFalse(activity.texts().contains("پیوستن به اتاق"))
        assertTrue(startedFloatingPet())

        // In the room: the count, then leaving.
        phone.send("COUNT|3")
        // Reopening the panel shows the count of 3 that the phone sent as host.
        activity.click("🐾 چندنفره")
        assertTrue(activity.texts().containsAll(listOf("به اتاق وصل هستی", "3 نفر در اتاق هستن ✨")))
        activity.click("خروج از اتاق")
        // Leaving as a guest sends BYE with this device's peer id.
        assertEquals("BYE|${RoomManager.myPeerId}", phone.received.last())
        assertFalse(RoomManager.isInRoom)
    }
}

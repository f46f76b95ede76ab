/*
 * Robolectric tests of the home screen, driven through launchHome, click, shown, texts and idle.
 * They compare the rendered room at noon and at midnight by shifting the default time zone. They
 * tap the sleeping pet and watch it move and change moods, check that settings save and clamp,
 * open and close the multiplayer panel, and walk through the Nearby and overlay permission paths.
 */
package com.valvino.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import com.valvino.app.Phone.Companion.idle
import com.valvino.app.net.RoomManager
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The room picture is the only ImageView on screen.
     */
    private fun MainActivity.picture() = (shown().filterIsInstance<ImageView>().single().drawable as BitmapDrawable).bitmap

    /** Launches with the local clock at [minute] of the day and returns the mean brightness of the room. */
    private fun brightnessAt(minute: Int): Float {
        val saved = TimeZone.getDefault()
        // Finds the current UTC minute of the day. The offset set next makes local time equal
        // minute; for example, minute 720 at UTC minute 100 needs an offset of 620 minutes.
        val utcMinute = (System.currentTimeMillis() / 60_000 % 1440).toInt()
        TimeZone.setDefault(SimpleTimeZone((minute - utcMinute) * 60_000, "test"))
        try {
            val bmp = launchHome().picture()
            var sum = 0f
            // Samples every 16th pixel on both axes and returns the sum of red, green and blue,
            // which is enough for the ratio the test checks.
            for (y in 0 until bmp.height step 16) for (x in 0 until bmp.width step 16) {
                val c = bmp.getPixel(x, y)
                sum += Color.red(c) + Color.green(c) + Color.blue(c)
            }
            return sum
        } finally { TimeZone.setDefault(saved) }
    }

    @Test fun theRoomIsLitForTheCurrentMinute() {
        val noon = brightnessAt(720)
        val midnight = brightnessAt(0)
        // Noon must be more than one and a half times brighter than midnight.
        assertTrue("noon $noon, midnight $midnight", noon > midnight * 1.5f)
    }

    @Test fun theSleepingPetWakesHopsOutWandersAndPlaysMoods() {
        val activity = launchHome()
        val asleep = activity.picture()
        // The pet frame is the parent of the only NoTouchFrame.
        val pet = activity.window.decorView.all().first { it is NoTouchFrame }.parent as View
        val sprite = activity.window.decorView.all().filterIsInstance<WebView>().single()
        val bedY = pet.y
        pet.performClick()
        // Waking must swap in a different bitmap.
        assertNotEquals(asleep, activity.picture())
        assertEquals(1f, pet.alpha)
        // 800 ms covers the 700 ms hop to the rug.
        idle(800)
        val rugY = pet.y
        // The rug is lower on screen than the bed.
        assertTrue(rugY > bedY)
        val moods = mutableSetOf<String>()
        val places = mutableSetOf<Pair<Float, Float>>()
        // 25 s in steps of 100 ms spans several wander delays (4 to 9 s) and mood delays (5 to 12
        // s).
        repeat(250) {
            idle(100)
            places += pet.x to pet.y
            Regex("(happy|sleepy_blink|wink)\\.gif").find(shadowOf(sprite).lastLoadDataWithBaseURL.data)?.let { moods += it.value }
        }
        assertTrue(moods.isNotEmpty())
        assertTrue(places.size > 2)
        // Every sampled place stays below the bed line.
        assertTrue(places.all { it.second > bedY })
    }

    @Test fun theSettingsAreClampedAndSaved() {
        val context: Context = RuntimeEnvironment.getApplication()
        val activity = launchHome()
        activity.click("تنظیمات")
        val bar = activity.shown().filterIsInstance<SeekBar>().single()
        // Setting progress in code still saves, because the listener ignores fromUser.
        bar.progress = bar.max
        assertEquals(PetSettings.MAX_SIZE_DP, PetSettings.getPetSizeDp(context))
        bar.progress = 0
        assertEquals(PetSettings.MIN_SIZE_DP, PetSettings.getPetSizeDp(context))
        activity.shown().filterIsInstance<CheckBox>().forEach { it.performClick() }
        assertTrue(PetSettings.getContainInScreen(context) && PetSettings.getTouchFix(context))
        // A fresh launch reads both boxes back as checked.
        assertTrue(launchHome().also { it.click("تنظیمات") }.shown().filterIsInstance<CheckBox>().all { it.isChecked })

        PetSettings.setPetSizeDp(context, 40)
        // Reads are clamped: 40 reads back as 90, and a raw 250 stored in preferences reads back
        // as 200.
        assertEquals(90, PetSettings.getPetSizeDp(context))
        context.getSharedPreferences("grok_pet_prefs", Context.MODE_PRIVATE).edit().putInt("pet_size_dp", 250).commit()
        assertEquals(200, PetSettings.getPetSizeDp(context))
    }

    @Test fun theMultiplayerButtonOpensThePanel() {
        val activity = launchHome()
        activity.click("🐾 چندنفره")
        assertTrue(activity.texts().contains("🐾 بازی چندنفره"))
        activity.click("راهنمای اتصال ❓")
        assertTrue(activity.texts().contains("راهنمای اتصال"))
        activity.click("برگشت")
        activity.click("بستن")
        assertFalse(activity.texts().contains("🐾 بازی چندنفره"))
    }

    @Test fun refusedPermissionsDoNotRunTheAction() {
        val activity = launchHome()
        var ran = false
        activity.requestNearbyPermissionsThen { ran = true }
        val request = shadowOf(activity).lastRequestedPermission
        // Expects the SDK 33 set, so this runs at that level or higher.
        assertTrue(request.requestedPermissions.contains(Manifest.permission.NEARBY_WIFI_DEVICES))
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertFalse(ran)
        assertNotNull(ShadowToast.getTextOfLatestToast())
        // A refusal must not join a room.
        assertFalse(RoomManager.isInRoom)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        // Once the permissions are granted, the action runs at once without another request.
        activity.requestNearbyPermissionsThen { ran = true }
        assertTrue(ran)
    }

    @Test fun theFloatingPetAsksForTheOverlayPermissionThenStarts() {
        val activity = launchHome()
        // With overlay permission off, the settings screen opens and no service starts.
        ShadowSettings.setCanDrawOverlays(false)
        activity.click("بوبول شناور")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
        ShadowSettings.setCanDrawOverlays(true)
        activity.click("بوبول شناور")
        // With overlay permission on, the same button starts PetOverlayService.
        assertEquals(PetOverlayService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
    }
}

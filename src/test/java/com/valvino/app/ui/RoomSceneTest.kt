/*
 * Checks under Robolectric that TimeOfDay.stateAt matches its table at noon and midnight, that
 * minute 1439 wraps back to about the midnight values, that a table whose first key comes after
 * midnight wraps from its last key, and that RoomGeometry's mapping covers the whole view and
 * centres the image in both portrait and landscape.
 */
package com.valvino.app.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under the lit room: the day table's interpolation and the cover mapping. */
@RunWith(RobolectricTestRunner::class)
class RoomSceneTest {
    @Test fun theDayTablePassesThroughItsKeysAndWrapsAtMidnight() {
        TimeOfDay.load(RuntimeEnvironment.getApplication())
        val noon = TimeOfDay.stateAt(720)
        assertEquals(1f, noon.sun)
        assertEquals(0f, noon.lamp)
        assertEquals(128, noon.map(0, 128))
        val midnight = TimeOfDay.stateAt(0)
        assertEquals(1f, midnight.lamp)
        assertEquals(1f, midnight.stars)
        val lastMinute = TimeOfDay.stateAt(1439)
        assertEquals(midnight.lamp, lastMinute.lamp, 0.01f)
        assertEquals(midnight.map(2, 200).toFloat(), lastMinute.map(2, 200).toFloat(), 2f)
    }

    @Test fun aMinuteBeforeTheFirstKeyWrapsFromTheLastKey() {
        // A table whose first key is at 06:00, set in place of the loaded one, then read again.
        fun set(name: String, value: Any) = TimeOfDay::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        set("keyVec", Array(3) { k -> FloatArray(119).also { it[112] = floatArrayOf(50f, 0f, 100f)[k] } })
        set("keyMin", intArrayOf(360, 720, 1080))
        // The keys sit at minutes 360, 720 and 1080, so minute 0 lies between the last key (1080)
        // and the next day's first key (360). The check therefore expects moonU there to fall
        // between the values 100 and 50 that are set at index 112 for those two keys.
        try {
            val midnight = TimeOfDay.stateAt(0).moonU
            assertEquals(TimeOfDay.stateAt(1439).moonU, midnight, 1f)
            assertTrue(midnight in 50f..100f)
        } finally {
            set("keyMin", IntArray(0))
        }
    }

    @Test fun theCoverMappingFillsTheViewCentred() {
        for ((w, h) in listOf(1080 to 1920, 1920 to 1080)) {
            val g = RoomGeometry(w, h)
            assertTrue(g.x(0f) <= 0f && g.x(RoomGeometry.IMG_W) >= w && g.y(0f) <= 0f && g.y(RoomGeometry.IMG_H) >= h)
            // If x(0) + x(IMG_W) equals w, the image's left and right edges stick out equally far
            // past the view, which means the image is centred.
            assertEquals(w.toFloat(), g.x(0f) + g.x(RoomGeometry.IMG_W), 0.5f)
            assertEquals(h.toFloat(), g.y(0f) + g.y(RoomGeometry.IMG_H), 0.5f)
        }
    }
}

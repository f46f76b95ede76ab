/*
 * Drives PetOverlayService under Robolectric and checks what it adds to the window manager and
 * what it sends to the room. start() builds and creates the service with frames paused, windows()
 * reads the added views in the order they were added, and touch() feeds raw motion events straight
 * to a view. A Phone joined to a room hosted by RoomManager plays a friend: send() delivers one
 * protocol line and steps a frame, and myPos() reads the newest POS line this device broadcast.
 * Clock time moves only through Phone.idle, so each assertion depends on how many milliseconds
 * were idled before it.
 */
package com.valvino.app

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import com.valvino.app.Phone.Companion.idle
import com.valvino.app.net.RoomManager
import com.valvino.app.ui.RemotePetLayer
import kotlin.math.hypot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class PetOverlayServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val phone = Phone()
    /**
     * Null until start(), and set back to null after a test destroys the service itself, so
     * tearDown does not destroy it a second time.
     */
    private var controller: ServiceController<PetOverlayService>? = null
    private val service get() = controller!!.get()
    private val screenW get() = app.resources.displayMetrics.widthPixels
    private val screenH get() = app.resources.displayMetrics.heightPixels
    /**
     * The pet's side in pixels is the saved dp size times density, truncated; a 120 dp pet at
     * density 2 is 240 px.
     */
    private val sizePx get() = (PetSettings.getPetSizeDp(app) * app.resources.displayMetrics.density).toInt()

    private fun start(): PetOverlayService {
        // Frames come only as the clock moves, or friends' frames would repost forever; the
        // window layouts then hold the main looper's messages until the next frame.
        ShadowChoreographer.setPaused(true)
        // Only create() runs here; the windows and the foreground notification that the tests
        // check already exist after it.
        controller = Robolectric.buildService(PetOverlayService::class.java).create()
        return service
    }

    @After fun tearDown() { controller?.destroy(); Phone.cleanUp(phone) }

    /**
     * Views are listed in the order they were added: the tests take the first as the pet's sprite
     * and the last as the newest friend window.
     */
    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    private fun View.lp() = layoutParams as WindowManager.LayoutParams
    /**
     * single() fails unless the sprite window holds exactly one WebView.
     */
    private fun render() = windows().first().all().filterIsInstance<WebView>().single()
    /**
     * Down time is 0 and t is the event time, so the gaps between t values set the gesture's
     * speed.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float, t: Long) = v.dispatchTouchEvent(MotionEvent.obtain(0, t, action, x, y, 0))
    /**
     * One FRAME (20 ms) lets the message arrive and the overlay step a frame.
     */
    private fun send(message: String) { phone.send(message); idle(FRAME) }
    /**
     * The phone joins before the service starts, so the service comes up already in a room.
     */
    private fun inRoom(allowCrossControl: Boolean = false) { phone.join(Phone.hostRoom(allowCrossControl)); start() }
    /**
     * After the split, field 0 is the kind, 1 the peer id, 2 and 3 the x and y fractions and 4 the
     * mood; the later fields are read by index only.
     */
    private fun myPos() = phone.received.last { it.startsWith("POS|${RoomManager.myPeerId}|") }.split("|")

    @Test fun thePetWindowShowsAtTheSavedSizeAndGoesWhenStopped() {
        PetSettings.setPetSizeDp(app, 120)
        PetSettings.setTouchFix(app, true)
        start()
        // With setTouchFix on there are two windows: a wide sprite that ignores touches and a
        // pet-sized touch window.
        val (sprite, touchWindow) = windows()
        // The sprite is 2.2 times as wide as the pet, e.g. 264 px for a 120 px pet.
        assertEquals((sizePx * 2.2f).toInt(), sprite.lp().width)
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, sprite.lp().type)
        assertTrue(sprite.lp().flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        assertEquals(sizePx, touchWindow.lp().width)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // Nulled so tearDown skips a second destroy; every window must already be gone at this
        // point.
        controller!!.destroy(); controller = null
        assertTrue(windows().isEmpty())

        PetSettings.setTouchFix(app, false)
        start()
        assertEquals(1, windows().size)
        // With the setting off, the single window is the sprite itself and it takes touches.
        assertEquals(0, windows()[0].lp().flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        // Left alone, it hops about and plays its moods.
        val places = mutableSetOf<Int>()
        val moods = mutableSetOf<String>()
        // 300 steps of 100 ms give the pet 30 s of clock time; each step records the x position
        // and any mood gif named in the WebView's last loaded HTML.
        repeat(300) {
            idle(100)
            places += windows()[0].lp().x
            Regex("(happy|sleepy_blink|wink)\\.gif").find(shadowOf(render()).lastLoadDataWithBaseURL.data)?.let { moods += it.value }
        }
        // More than two distinct x values means the pet moved more than once.
        assertTrue(places.size > 2 && moods.isNotEmpty())
    }

    @Test fun aFlingFliesAndLandsInsideTheScreenWithAnIdlePos() {
        PetSettings.setContainInScreen(app, true)
        inRoom()
        val render = render()
        // The finger travels 120 px to the right in 20 ms (from 100 to 220), which must count as a
        // fling.
        touch(render, MotionEvent.ACTION_DOWN, 100f, 300f, 0)
        touch(render, MotionEvent.ACTION_MOVE, 140f, 300f, 10)
        touch(render, MotionEvent.ACTION_MOVE, 220f, 300f, 20)
        touch(render, MotionEvent.ACTION_UP, 220f, 300f, 20)
        assertTrue(service.isFlinging)
        idle(300)
        // While the pet is in flight, the field after the mood in the broadcast POS is nonzero.
        assertNotEquals("0.0", myPos()[5])
        idle(1500)
        assertFalse(service.isFlinging)
        // Once the pet has landed, the mood and the three fields after it read idle and zeros.
        assertEquals(listOf("idle", "0.0", "0.0", "0.0"), myPos().subList(4, 8))
        assertEquals(1f, render.scaleY)
        val sprite = windows().first()
        // pad is half the sprite's extra width, so the pet's own box ends at the right edge: with
        // a 320 px screen, a 100 px pet and a 220 px sprite, pad is 60, x is 160 and the pet spans
        // 220 to 320.
        assertEquals(screenW - sizePx - (sprite.lp().width - sizePx) / 2, sprite.lp().x)
        controller!!.destroy(); controller = null
        // One frame lets the GONE that announces the pet's removal reach the phone.
        idle(FRAME)
        assertEquals("GONE|${RoomManager.myPeerId}", phone.received.last())
    }

    @Test fun aTapSpinsAndEndsUpright() {
        start()
        val render = render()
        touch(render, MotionEvent.ACTION_DOWN, 100f, 300f, 0)
        // Down and up at the same point 50 ms apart is a tap, not a drag or a fling.
        touch(render, MotionEvent.ACTION_UP, 100f, 300f, 50)
        idle(300)
        assertNotEquals(0f, render.rotation)
        idle(1000)
        // Rotation must return to exactly zero, not merely close to it.
        assertEquals(0f, render.rotation)
    }

    @Test fun friendsPetsShowMoveHideAndLeave() {
        inRoom()
        val mine = windows().size
        send("HELLO|pf|F")
        // The first POS from a peer that said HELLO opens one extra window for it.
        send("POS|pf|0.0|0.0|happy")
        assertEquals(mine + 1, windows().size)
        val friend = windows().last()
        // The friend's window is itself a WebView; this reads the first gif name in the HTML it
        // last loaded.
        fun friendGif() = Regex("\\w+\\.gif").find(shadowOf(friend as WebView).lastLoadDataWithBaseURL.data)!!.value
        assertEquals("happy.gif", friendGif())
        // One mood at a time, then back to idle.
        send("POS|pf|0.0|0.0|wink")
        assertEquals("happy.gif", friendGif())
        idle(2000)
        assertEquals("idle.gif", friendGif())
        val x0 = friend.lp().x
        send("POS|pf|0.5|0.0|idle")
        idle(500)
        // An x fraction of 0.5 moves the window to the right within 500 ms.
        assertTrue(friend.lp().x > x0)
        send("GONE|pf")
        // GONE removes the window but keeps the peer, so the next POS brings it back; after BYE, a
        // POS is ignored.
        assertEquals(mine, windows().size)
        send("POS|pf|0.0|0.0|idle")
        assertEquals(mine + 1, windows().size)
        send("BYE|pf")
        send("POS|pf|0.0|0.0|idle")
        assertEquals(mine, windows().size)
    }

    @Test fun draggingAFriendSendsCtrlAndACtrlForMeMovesMyPet() {
        inRoom(allowCrossControl = true)
        val mine = windows().size
        send("POS|pf|0.0|0.0|idle")
        // With cross control allowed, a friend brings two windows, and the last one is a drag
        // handle.
        assertEquals(mine + 2, windows().size)
        val handle = windows().last()
        touch(handle, MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        touch(handle, MotionEvent.ACTION_MOVE, 42f, 10f, 10)
        idle(FRAME)
        // The friend sits at 0,0, so a 32 px drag to the right is expected as x = 32/screenW (e.g.
        // 0.1 on a 320 px screen), with y at 0.
        assertEquals("CTRL|pf|${32f / screenW}|0.0", phone.received.last())

        send("CTRL|${RoomManager.myPeerId}|0.6|0.5")
        idle(1000)
        val sprite = windows().first()
        val pad = (sprite.lp().width - sizePx) / 2
        // The pet's box lands at the fractions, not the padded sprite: on a 320 by 480 screen, 0.6
        // and 0.5 put the box corner at 192,240 and the sprite at those values minus pad.
        assertEquals((0.6f * screenW).toInt() - pad, sprite.lp().x)
        assertEquals((0.5f * screenH).toInt() - pad, sprite.lp().y)
    }

    @Test fun aFriendInTheWayCancelsTheHopAndSquashes() {
        inRoom()
        val sprite = windows().first()
        val pad = (sprite.lp().width - sizePx) / 2
        // This sends my pet toward the left edge near the bottom; 100 ms later it is only partway
        // there.
        send("CTRL|${RoomManager.myPeerId}|0.0|0.9")
        idle(100)
        val x = sprite.lp().x + pad; val y = sprite.lp().y + pad
        // The friend appears exactly on my pet's current spot.
        send("POS|pf|${x.toFloat() / screenW}|${y.toFloat() / screenH}|idle")
        idle(50)
        // 50 ms later my sprite is squashed.
        assertNotEquals(1f, render().scaleX)
        idle(1500)
        assertEquals(1f, render().scaleX)
        val myX = sprite.lp().x + pad; val myY = sprite.lp().y + pad
        // The hop did not finish at its target.
        assertNotEquals(0 to (0.9f * screenH).toInt(), myX to myY)
        // My pet ends at least two collision radii, scaled by pet size, away from the friend, with
        // 2 px of slack.
        assertTrue(hypot((myX - x).toFloat(), (myY - y).toFloat()) >= 2 * sizePx * RemotePetLayer.COLLISION_RADIUS - 2)
    }

    /**
     * Phone.idle steps 16 ms at a time, so 20 ms runs as one step of 16 and one of 4.
     */
    private companion object { const val FRAME = 20L }
}

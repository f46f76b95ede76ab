/*
 * Tests RoomManager over Nearby, with two Phones as the other devices. Each listener callback
 * appends a short line to events, so assertions read the order of callbacks, while each Phone's
 * received list shows the protocol lines that went out. setUp initialises RoomManager and
 * registers the listener; tearDown ends the room, cuts both phones' links and unregisters the
 * listener, since RoomManager is reached statically and outlives the test. Clock time moves only
 * through idle, which is how the timeouts, relay ticks and mood resets are measured.
 */
package com.valvino.app.net

import com.valvino.app.Phone
import com.valvino.app.Phone.Companion.hostRoom
import com.valvino.app.Phone.Companion.idle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** RoomManager over the Nearby stand-in, with [Phone]s as the other phones. */
@RunWith(RobolectricTestRunner::class)
class RoomManagerTest {
    /**
     * A log of callbacks, with lines such as updated:pa:happy or ended:SELF_LEFT.
     */
    private val events = mutableListOf<String>()
    private val listener = object : RoomManager.Listener {
        override fun onPeerUpdated(peer: RoomManager.PeerInfo) { events += "updated:${peer.peerId}:${peer.mood}" }
        override fun onPeerLeft(peerId: String) { events += "left:$peerId" }
        override fun onPeerHidden(peerId: String) { events += "hidden:$peerId" }
        override fun onControlReceived(xFrac: Float, yFrac: Float) { events += "control:$xFrac,$yFrac" }
        override fun onSettingsReceived(allowCrossControl: Boolean) { events += "settings:$allowCrossControl" }
        override fun onRoomEnded(reason: RoomManager.LeaveReason) { events += "ended:$reason" }
    }
    private val a = Phone()
    private val b = Phone()

    @Before fun setUp() { RoomManager.init(RuntimeEnvironment.getApplication()); RoomManager.addListener(listener) }
    @After fun tearDown() { Phone.cleanUp(a, b); RoomManager.removeListener(listener) }

    /**
     * Null when the callback has not fired after one idle, as happens while a search is still
     * running.
     */
    private fun join(code: String): Pair<Boolean, String?>? {
        var result: Pair<Boolean, String?>? = null
        RoomManager.joinRoom(code, "me") { ok, msg -> result = ok to msg }
        idle()
        return result
    }

    @Test fun hostingAdvertisesTheCodeAndGreetsAGuest() {
        val code = hostRoom(allowCrossControl = true)
        // Codes use A–H, J–N, P–Z and 2–9; the code is passed as the assertion message, so a
        // failing code is printed.
        assertTrue(code, code.matches(Regex("[A-HJ-NP-Z2-9]{5}")))
        a.join(code)
        // A guest gets, in order, the cross-control setting, the host's HELLO and the head count.
        assertEquals(listOf("SETTINGS|1", "HELLO|${RoomManager.myPeerId}|host", "COUNT|2"), a.received)
        assertTrue(RoomManager.isHost && RoomManager.isConnectedWithOthers)
        assertEquals(2, RoomManager.playerCount)
        var error: String? = null
        RoomManager.hostRoom("host", false, {}, { error = it })
        // Hosting while already hosting fails with this error.
        assertEquals("اول باید از اتاق فعلی خارج بشی", error)
        // A room left before its advertising started is not reported ready.
        RoomManager.leaveRoom()
        var stale: String? = null
        RoomManager.hostRoom("host", false, { stale = it }, {})
        RoomManager.leaveRoom()
        idle()
        // leaveRoom straight after hostRoom, before any idle, means the ready callback never
        // fires.
        assertNull(stale)
    }

    @Test fun joiningByCodeConnectsAndSaysHello() {
        a.host("QWERT")
        // Surrounding spaces and lower case still find QWERT; success reports null as its message.
        assertEquals(true to null, join(" qwert "))
        assertEquals(listOf("HELLO|${RoomManager.myPeerId}|me"), a.received)
        assertTrue(RoomManager.isInRoom && !RoomManager.isHost)
        a.send("COUNT|3")
        assertEquals(3, RoomManager.playerCount)
    }

    @Test fun aCodeNobodyAdvertisesFailsAfterTheTimeoutAndCancelIsQuiet() {
        assertNull(join("NOONE"))
        var result: Pair<Boolean, String?>? = null
        // Ends the search that the first join left running.
        RoomManager.leaveRoom()
        RoomManager.joinRoom("NOONE", "me") { ok, msg -> result = ok to msg }
        idle(29_000)
        assertNull(result)
        idle(1_500)
        // The failure arrives between 29 s and 30.5 s.
        assertFalse(result!!.first)
        assertTrue(result!!.second!!.startsWith("کدی پیدا نشد"))

        RoomManager.joinRoom("NOONE", "me") { _, _ -> throw AssertionError("cancelled join answered") }
        RoomManager.cancelJoin()
        // The cancelled join's callback would throw if it answered within these 31 s.
        idle(31_000)
    }

    @Test fun leavingTellsTheOtherSide() {
        // A guest's BYE: the host relays it and counts again.
        val code = hostRoom()
        a.join(code); b.join(code)
        a.send("HELLO|pa|A")
        a.send("BYE|pa")
        assertTrue(events.contains("left:pa"))
        // Three players drop to two once a sends BYE; b gets the relayed BYE and then the new
        // count.
        assertEquals(listOf("BYE|pa", "COUNT|2"), b.received.takeLast(2))
        // The host dissolves: CLOSE goes out, then the link is cut.
        RoomManager.leaveRoom()
        idle()
        assertEquals("CLOSE", b.kinds().last())
        assertEquals("ended:SELF_DISSOLVED", events.last())
        idle(500)
        // The link is cut within 500 ms after CLOSE.
        assertTrue(b.disconnected)

        // As a guest: my BYE, and the host's CLOSE.
        a.client.stopAllEndpoints(); b.client.stopAllEndpoints()
        a.host("HOSTA")
        join("HOSTA")
        RoomManager.leaveRoom()
        idle()
        assertEquals("BYE|${RoomManager.myPeerId}", a.received.last())
        assertEquals("ended:SELF_LEFT", events.last())
        a.client.stopAllEndpoints(); idle(500)
        a.host("HOSTB")
        join("HOSTB")
        // CLOSE from the host ends the guest's room as HOST_DISSOLVED.
        a.send("CLOSE|host")
        assertEquals("ended:HOST_DISSOLVED", events.last())
        assertFalse(RoomManager.isInRoom)
    }

    @Test fun theHostRelaysOnTheTickOnlyTheNewestAndHelloAndGoneAtOnce() {
        val code = hostRoom()
        a.join(code); b.join(code)
        b.received.clear()
        a.send("HELLO|pa|A")
        // HELLO is relayed at once.
        assertEquals(listOf("HELLO|pa|A"), b.received)
        a.send("POS|pa|0.1|0.1|happy")
        a.send("POS|pa|0.2|0.2|idle")
        a.send("CTRL|pb|0.3|0.4")
        // Listeners hear every POS and the CTRL at once; the CTRL arrives as an update of pb with
        // mood idle.
        assertEquals(listOf("updated:pa:happy", "updated:pa:idle", "updated:pb:idle"), events.filter { it.startsWith("updated") })
        // Nothing but the HELLO is relayed before the tick.
        assertEquals(1, b.received.size)
        idle(100)
        // The busy mood of the unsent POS survives the idle one that replaced it.
        assertEquals(listOf("HELLO|pa|A", "POS|pa|0.2|0.2|happy", "CTRL|pb|0.3|0.4"), b.received)
        a.send("POS|pa|0.5|0.5|wink")
        a.send("GONE|pa")
        idle(100)
        assertEquals("GONE|pa", b.received.last())
        assertEquals("hidden:pa", events.last())
        // A sender's own POS and GONE lines are never echoed back to it.
        assertTrue(a.received.none { it.startsWith("POS|pa") || it.startsWith("GONE|pa") })
    }

    @Test fun mySyncGoesOutAndFriendsCommandsComeIn() {
        a.host("SYNCS")
        join("SYNCS")
        val me = RoomManager.myPeerId
        // rot lands in field 7, counting from 0, after kind, peer id, x, y, mood and two more
        // fields.
        RoomManager.sendMyPosition(0.5f, 0.25f, "happy", rot = 10f)
        idle()
        assertEquals("POS|$me|0.5|0.25|happy|0.0|0.0|10.0|0.0|1.0|1.0", a.received.last())
        idle(2_100)
        // About 2 s later the mood reverts to idle and the position is sent again, now with some
        // zero fields written as 0 rather than 0.0.
        assertEquals("POS|$me|0.5|0.25|idle|0|0|10.0|0|1.0|1.0", a.received.last())
        RoomManager.sendMyPetGone(); RoomManager.sendMyPetGone()
        idle()
        // A second GONE in a row is not sent.
        assertEquals(1, a.received.count { it == "GONE|$me" })
        idle(2_100)
        // 2.1 s later, the latest message is a PING carrying my id.
        assertEquals("PING|$me", a.received.last())

        a.send("CTRL|$me|0.3|0.7")
        assertEquals("control:0.3,0.7", events.last())
        a.send("SETTINGS|1")
        assertEquals("settings:true", events.last())
        a.send("BYE|pz")
        a.send("POS|pz|0.1|0.1|idle")
        // After BYE, a POS from the same peer produces no update.
        assertTrue(events.none { it.startsWith("updated:pz") })
    }

    @Test fun theHostsSettingReachesGuests() {
        val code = hostRoom(allowCrossControl = false)
        a.join(code)
        RoomManager.updateRoomSettings(true)
        idle()
        // The change is sent to guests as SETTINGS|1 and kept locally.
        assertEquals("SETTINGS|1", a.received.last())
        assertTrue(RoomManager.allowCrossControl)
    }

    @Test fun silentPeersAreDroppedOnBothSides() {
        val code = hostRoom()
        a.join(code)
        a.send("HELLO|pa|A")
        idle(11_000)
        // The silent peer is still there after 11 s.
        assertFalse(events.contains("left:pa"))
        idle(4_000)
        // By 15 s the host has dropped pa, cut the link and counts only itself.
        assertTrue(events.contains("left:pa"))
        assertTrue(a.disconnected)
        assertEquals(1, RoomManager.playerCount)
        RoomManager.leaveRoom(); idle(500)

        b.host("QUIET")
        join("QUIET")
        idle(11_000)
        assertTrue(RoomManager.isInRoom)
        idle(4_000)
        // A guest whose host stays silent ends the room as CONNECTION_LOST by 15 s.
        assertEquals("ended:CONNECTION_LOST", events.last())
        assertFalse(RoomManager.isInRoom)
    }
}

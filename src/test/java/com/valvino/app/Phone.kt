/*
 * Plays another phone on Nearby Connections inside the test's own application, exchanging the
 * room's pipe-separated text lines with RoomManager. join() discovers a room and connects to it,
 * host() advertises a room, and the shared lifecycle callback accepts every connection and records
 * the endpoint that send() then writes to. Every incoming payload is appended as text to received.
 * Each action runs the main looper afterwards, so its callbacks have fired by the time it returns.
 */
package com.valvino.app

import android.os.Looper
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.valvino.app.net.RoomManager
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helper: another phone on the Nearby stand-in, speaking the room's text protocol by hand. */
class Phone {
    /**
     * Uses the test's application, the same context that RoomManager is given.
     */
    val client = Nearby.getConnectionsClient(RuntimeEnvironment.getApplication())
    val received = mutableListOf<String>()
    /**
     * Set only on a successful connection; until then, send() throws on the !!.
     */
    var link: String? = null
    /**
     * Set on any disconnect and never cleared.
     */
    var disconnected = false

    private val payloads = object : PayloadCallback() {
        // Decodes bytes payloads; the !! throws for any other kind of payload.
        override fun onPayloadReceived(endpointId: String, payload: Payload) { received += String(payload.asBytes()!!) }
        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
    }
    private val lifecycle = object : ConnectionLifecycleCallback() {
        // Accepts every connection, whether this phone hosted it or asked for it.
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) { client.acceptConnection(endpointId, payloads) }
        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) { if (result.status.isSuccess) link = endpointId }
        override fun onDisconnected(endpointId: String) { disconnected = true }
    }

    /** Finds the room advertised under [code] and connects to it. */
    fun join(code: String) {
        client.startDiscovery(SERVICE, object : EndpointDiscoveryCallback() {
            override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
                // Requests only endpoints whose name equals code exactly, and asks under the name
                // phone.
                if (info.endpointName == code) client.requestConnection("phone", endpointId, lifecycle)
            }
            override fun onEndpointLost(endpointId: String) {}
        }, DiscoveryOptions.Builder().setStrategy(Strategy.P2P_STAR).build())
        // Runs queued main-looper work so that discovery and connection finish before returning,
        // which the callers expect.
        idle()
    }

    /** Advertises [code] as a host would. */
    fun host(code: String) {
        client.startAdvertising(code, SERVICE, lifecycle, AdvertisingOptions.Builder().setStrategy(Strategy.P2P_STAR).build())
        idle()
    }

    /**
     * Needs a prior join or an accepted incoming connection so that link is set.
     */
    fun send(message: String) { client.sendPayload(link!!, Payload.fromBytes(message.toByteArray())); idle() }

    /**
     * A message without a '|', such as CLOSE, is its own kind.
     */
    fun kinds() = received.map { it.substringBefore('|') }

    companion object {
        const val SERVICE = "com.valvino.app.ROOM"

        /** Runs the main looper for [ms], a frame at a time, so animations step as on a phone. */
        fun idle(ms: Long = 0) {
            val looper = shadowOf(Looper.getMainLooper())
            looper.idle()
            for (t in 0 until ms step 16) looper.idleFor(Duration.ofMillis(minOf(16, ms - t)))
        }

        /** Hosts a room on RoomManager and returns its code. */
        fun hostRoom(allowCrossControl: Boolean = false): String {
            RoomManager.init(RuntimeEnvironment.getApplication())
            var code = ""
            // A failed start throws, so the test fails at its cause rather than later.
            RoomManager.hostRoom("host", allowCrossControl, { code = it }, { throw AssertionError(it) })
            idle()
            return code
        }

        /** Ends whatever room a test left, on both sides. */
        fun cleanUp(vararg phones: Phone) {
            // Leaves the room first, so RoomManager's BYE or CLOSE can go out while the links are
            // still up, then cuts the phones' links and idles 1 s so pending timers play out.
            RoomManager.leaveRoom()
            phones.forEach { it.client.stopAllEndpoints() }
            idle(1000)
        }
    }
}

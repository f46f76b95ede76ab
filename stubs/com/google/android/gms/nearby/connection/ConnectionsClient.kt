/*
 * Stand-in for the Nearby Connections link: one client a phone, all in one process registry.
 * Advertising, discovery by service id, two-sided accept, payloads and disconnects are handed
 * between clients; callbacks come on the main looper, as on a phone.
 */
package com.google.android.gms.nearby.connection

import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

private val clients = mutableListOf<ConnectionsClient>()
private val main = Handler(Looper.getMainLooper())

// Status codes of ConnectionsStatusCodes.
private const val SUCCESS = 0
private const val ALREADY_ADVERTISING = 8001
private const val ALREADY_DISCOVERING = 8002
private const val ALREADY_CONNECTED = 8003
private const val CONNECTION_REJECTED = 8004
private const val ENDPOINT_UNKNOWN = 8011

class ConnectionsClient internal constructor() {
    /** The endpoint id that the other clients see. */
    private val id = "EP%02d".format(clients.size + 1)
    private var advertising: Advertising? = null
    private var discovery: Discovery? = null
    private val links = HashMap<String, Link>()

    private class Advertising(val name: String, val serviceId: String, val callback: ConnectionLifecycleCallback)
    private class Discovery(val serviceId: String, val callback: EndpointDiscoveryCallback)
    private class Link(val callback: ConnectionLifecycleCallback) {
        var payloads: PayloadCallback? = null
        var connected = false
    }

    init { clients.add(this) }

    /**
     * The options argument is ignored here, so no strategy limits who may connect, unlike the
     * library.
     */
    fun startAdvertising(
        name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions
    ): Task<Void> {
        if (advertising != null) return failed(ALREADY_ADVERTISING, "STATUS_ALREADY_ADVERTISING")
        advertising = Advertising(name, serviceId, callback)
        for (c in clients) if (c !== this) c.discovery?.let { c.found(it, this) }
        return done()
    }

    /**
     * Stopping here never tells discoverers onEndpointLost, while the library does report lost
     * endpoints. Only a found post that is still pending is suppressed, by the check in found.
     */
    fun stopAdvertising() { advertising = null }

    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void> {
        if (discovery != null) return failed(ALREADY_DISCOVERING, "STATUS_ALREADY_DISCOVERING")
        val d = Discovery(serviceId, callback)
        discovery = d
        for (c in clients) if (c !== this) found(d, c)
        return done()
    }

    fun stopDiscovery() { discovery = null }

    /** Reports [advertiser] to discovery [d] when the service ids match and both still run. */
    private fun found(d: Discovery, advertiser: ConnectionsClient) {
        val a = advertiser.advertising ?: return
        if (a.serviceId != d.serviceId) return
        main.post {
            if (discovery === d && advertiser.advertising === a) {
                d.callback.onEndpointFound(advertiser.id, DiscoveredEndpointInfo(a.name))
            }
        }
    }

    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void> {
        val other = peer(endpointId)
        val advertised = other?.advertising ?: return failed(ENDPOINT_UNKNOWN, "STATUS_ENDPOINT_UNKNOWN")
        if (endpointId in links) return failed(ALREADY_CONNECTED, "STATUS_ALREADY_CONNECTED_TO_ENDPOINT")
        val mine = Link(callback)
        val theirs = Link(advertised.callback)
        links[endpointId] = mine
        other.links[id] = theirs
        main.post { if (links[endpointId] === mine) callback.onConnectionInitiated(endpointId, ConnectionInfo()) }
        main.post { if (other.links[id] === theirs) theirs.callback.onConnectionInitiated(id, ConnectionInfo()) }
        return done()
    }

    fun acceptConnection(endpointId: String, payloadCallback: PayloadCallback): Task<Void> {
        val mine = links[endpointId]
        val other = peer(endpointId)
        val theirs = other?.links?.get(id)
        if (mine == null || theirs == null || mine.connected) return failed(ENDPOINT_UNKNOWN, "STATUS_ENDPOINT_UNKNOWN")
        mine.payloads = payloadCallback
        if (theirs.payloads != null) {
            mine.connected = true
            theirs.connected = true
            main.post { mine.callback.onConnectionResult(endpointId, ConnectionResolution(Status(SUCCESS))) }
            main.post { theirs.callback.onConnectionResult(id, ConnectionResolution(Status(SUCCESS))) }
        }
        return done()
    }

    fun rejectConnection(endpointId: String): Task<Void> {
        val mine = links.remove(endpointId) ?: return failed(ENDPOINT_UNKNOWN, "STATUS_ENDPOINT_UNKNOWN")
        val theirs = peer(endpointId)?.links?.remove(id)
        val rejected = Status(CONNECTION_REJECTED, "STATUS_CONNECTION_REJECTED")
        main.post { mine.callback.onConnectionResult(endpointId, ConnectionResolution(rejected)) }
        if (theirs != null) main.post { theirs.callback.onConnectionResult(id, ConnectionResolution(rejected)) }
        return done()
    }

    fun sendPayload(endpointId: String, payload: Payload): Task<Void> {
        val other = peer(endpointId)
        val theirs = other?.links?.get(id)
        if (links[endpointId]?.connected != true || theirs == null) return failed(ENDPOINT_UNKNOWN, "STATUS_ENDPOINT_UNKNOWN")
        // Only onPayloadReceived is ever called here. onPayloadTransferUpdate never fires on
        // either side, unlike the library, which reports transfer progress and completion.
        main.post { if (other.links[id] === theirs) theirs.payloads?.onPayloadReceived(id, payload) }
        return done()
    }

    /** Drops the link; only the other side hears onDisconnected. */
    fun disconnectFromEndpoint(endpointId: String) {
        links.remove(endpointId) ?: return
        val theirs = peer(endpointId)?.links?.remove(id) ?: return
        main.post { theirs.callback.onDisconnected(id) }
    }

    fun stopAllEndpoints() {
        stopAdvertising()
        stopDiscovery()
        for (endpointId in links.keys.toList()) disconnectFromEndpoint(endpointId)
    }

    private fun peer(endpointId: String): ConnectionsClient? = clients.firstOrNull { it.id == endpointId }

    private fun done(): Task<Void> = Tasks.forResult(null)

    private fun failed(code: Int, name: String): Task<Void> = Tasks.forException(ApiException(Status(code, name)))
}

/*
 * Stand-in for the Nearby Connections link: options, callbacks and payloads of the API, with
 * only the members that the room calls.
 */
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status

class Strategy private constructor() {
    companion object {
        @JvmField val P2P_STAR = Strategy()
    }
}

class AdvertisingOptions private constructor() {
    class Builder {
        /**
         * The strategy is dropped here and the built options carry nothing, unlike the library,
         * where the strategy sets the connection topology.
         */
        fun setStrategy(strategy: Strategy): Builder = this
        fun build(): AdvertisingOptions = AdvertisingOptions()
    }
}

class DiscoveryOptions private constructor() {
    class Builder {
        fun setStrategy(strategy: Strategy): Builder = this
        fun build(): DiscoveryOptions = DiscoveryOptions()
    }
}

class ConnectionInfo internal constructor()

class ConnectionResolution internal constructor(val status: Status)

class DiscoveredEndpointInfo internal constructor(val endpointName: String)

class PayloadTransferUpdate internal constructor()

class Payload private constructor(private val bytes: ByteArray) {
    /**
     * Every payload reports BYTES here, while the library also has FILE and STREAM payloads.
     */
    val type: Int get() = Type.BYTES
    fun asBytes(): ByteArray? = bytes

    object Type {
        const val BYTES = 1
    }

    companion object {
        @JvmStatic fun fromBytes(bytes: ByteArray): Payload = Payload(bytes)
    }
}

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}

/*
 * Holds one peer record and passes it to a listener's onPeerUpdated callback.
 */
package com.valvino.app.net

private class ApplyMessagePeerRefreshed(
    private val peer: RoomManager.PeerInfo
) : (RoomManager.Listener) -> Unit {
    override fun invoke(listener: RoomManager.Listener) {
        listener.onPeerUpdated(peer)
    }
}

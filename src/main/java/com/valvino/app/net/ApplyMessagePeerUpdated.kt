/*
 * Holds one peer record and hands it to the listener's onPeerUpdated.
 */
package com.valvino.app.net

private class ApplyMessagePeerUpdated(private val peer: RoomManager.PeerInfo) :
    (RoomManager.Listener) -> Unit {
    override fun invoke(listener: RoomManager.Listener) {
        listener.onPeerUpdated(peer)
    }
}

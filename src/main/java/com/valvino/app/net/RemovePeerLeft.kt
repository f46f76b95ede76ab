/*
 * Holds a peer id fixed at construction and passes it to onPeerLeft.
 */
package com.valvino.app.net

private class RemovePeerLeft(private val peerId: String) : (RoomManager.Listener) -> Unit {
    override fun invoke(listener: RoomManager.Listener) {
        listener.onPeerLeft(peerId)
    }
}

/*
 * Holds one peer id and passes it to the listener's onPeerHidden.
 */
package com.valvino.app.net

private class ApplyMessagePeerHidden(private val peerId: String) :
    (RoomManager.Listener) -> Unit {
    override fun invoke(listener: RoomManager.Listener) {
        listener.onPeerHidden(peerId)
    }
}

/*
 * Holds one peer id and reports it to a listener's onPeerLeft.
 */
package com.valvino.app.net

private class EndRoomLocalPeerLeft(private val id: String) : (RoomManager.Listener) -> Unit {
    override fun invoke(listener: RoomManager.Listener) {
        listener.onPeerLeft(id)
    }
}

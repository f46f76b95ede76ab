/*
 * Stateless singleton that signals a room state change to one listener.
 */
package com.valvino.app.net

private object HostAdmitRoomStateChanged : (RoomManager.Listener) -> Unit {
    override fun invoke(listener: RoomManager.Listener) {
        listener.onRoomStateChanged()
    }
}

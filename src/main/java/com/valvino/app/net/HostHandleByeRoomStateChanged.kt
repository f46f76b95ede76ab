/*
 * Stateless singleton that forwards a room state change, with no data, to onRoomStateChanged.
 */
package com.valvino.app.net

private object HostHandleByeRoomStateChanged : (RoomManager.Listener) -> Unit {
    override fun invoke(listener: RoomManager.Listener) {
        listener.onRoomStateChanged()
    }
}

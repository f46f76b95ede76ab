/*
 * Stateless singleton that reports a room state change to the listener.
 */
package com.valvino.app.net

private object LeaveRoomStateChanged : (RoomManager.Listener) -> Unit {
    override fun invoke(listener: RoomManager.Listener) {
        listener.onRoomStateChanged()
    }
}

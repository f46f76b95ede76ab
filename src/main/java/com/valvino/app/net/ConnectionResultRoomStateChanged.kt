/*
 * Stateless singleton that calls a listener's onRoomStateChanged and carries no data.
 */
package com.valvino.app.net

private object ConnectionResultRoomStateChanged : (RoomManager.Listener) -> Unit {
    override fun invoke(listener: RoomManager.Listener) {
        listener.onRoomStateChanged()
    }
}

/*
 * Stateless singleton whose invoke calls onRoomStateChanged on the given listener.
 */
package com.valvino.app.net

private object ApplyMessageRoomStateUpdate : (RoomManager.Listener) -> Unit {
    override fun invoke(listener: RoomManager.Listener) {
        listener.onRoomStateChanged()
    }
}

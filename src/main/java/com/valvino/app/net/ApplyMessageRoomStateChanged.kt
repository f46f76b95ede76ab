/*
 * Stateless singleton that only tells a listener the room state changed.
 */
package com.valvino.app.net

private object ApplyMessageRoomStateChanged : (RoomManager.Listener) -> Unit {
    override fun invoke(listener: RoomManager.Listener) {
        listener.onRoomStateChanged()
    }
}

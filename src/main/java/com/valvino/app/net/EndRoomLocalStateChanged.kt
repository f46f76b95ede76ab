/*
 * Stateless singleton that calls onRoomStateChanged on whichever listener it receives.
 */
package com.valvino.app.net

private object EndRoomLocalStateChanged : (RoomManager.Listener) -> Unit {
    override fun invoke(listener: RoomManager.Listener) {
        listener.onRoomStateChanged()
    }
}

/*
 * Stateless singleton that calls onRoomStateChanged on the listener it is given.
 */
package com.valvino.app.net

private object HostHandleEndpointGoneRoomStateChanged :
    (RoomManager.Listener) -> Unit {
    override fun invoke(listener: RoomManager.Listener) {
        listener.onRoomStateChanged()
    }
}

/*
 * HostRoomReady passes this to RoomManager.fire, and each listener then gets onRoomStateChanged.
 */
package com.valvino.app.net

internal object HostRoomStateChanged : (RoomManager.Listener) -> Unit {
    override fun invoke(listener: RoomManager.Listener) {
        listener.onRoomStateChanged()
    }
}

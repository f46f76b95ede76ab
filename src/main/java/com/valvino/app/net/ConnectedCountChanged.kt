/*
 * Holds a connected count fixed at construction and reports it through onConnectedCountChanged.
 */
package com.valvino.app.net

private class ConnectedCountChanged(private val count: Int) : (RoomManager.Listener) -> Unit {
    override fun invoke(listener: RoomManager.Listener) {
        listener.onConnectedCountChanged(count)
    }
}

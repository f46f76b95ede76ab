/*
 * Reads RoomManager.allowCrossControl at each invoke, not at creation, and passes it to
 * onSettingsReceived.
 */
package com.valvino.app.net

private object ApplyMessageSettingsReceived : (RoomManager.Listener) -> Unit {
    override fun invoke(listener: RoomManager.Listener) {
        listener.onSettingsReceived(RoomManager.allowCrossControl)
    }
}

/*
 * Holds a leave reason and passes it to the listener's onRoomEnded.
 */
package com.valvino.app.net

private class EndRoomLocalEnded(
    private val reason: RoomManager.LeaveReason
) : (RoomManager.Listener) -> Unit {
    override fun invoke(listener: RoomManager.Listener) {
        listener.onRoomEnded(reason)
    }
}

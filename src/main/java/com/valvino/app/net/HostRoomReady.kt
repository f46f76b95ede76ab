package com.valvino.app.net

/**
 * The Void? result is ignored; a stale code skips everything, including onReady.
 */
internal class HostRoomReady(
    private val code: String,
    private val onReady: (String) -> Unit
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        // Only proceed if the room being hosted is still the one this callback was made for
        if (RoomManager.roomCode == code) {
            // The tick starts before listeners are told, and onReady runs last.
            RoomManager.startTick()
            RoomManager.fire(HostRoomStateChanged)
            onReady(code)
        }
    }
}

/*
 * Holds one x, y control pair and passes both to each listener's onControlReceived.
 */
package com.valvino.app.net

private class ApplyMessageControlReceived(
    private val x: Float,
    private val y: Float
) : (RoomManager.Listener) -> Unit {
    override fun invoke(listener: RoomManager.Listener) {
        listener.onControlReceived(x, y)
    }
}

/*
 * Stand-in for the Nearby Connections link (no registry serves the library, and the radio link
 * between phones is a device). Every client it makes shares one in-process registry, so a
 * second client plays another phone.
 */
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient = ConnectionsClient()
}

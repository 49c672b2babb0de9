/*
 * Stands in for Google Play services' Nearby entry point (com.google.android.gms.nearby.Nearby):
 * hands out the Connections stand-in, one endpoint per client.
 */
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient = ConnectionsClient(context.applicationContext)
}

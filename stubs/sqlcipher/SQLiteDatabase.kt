/*
 * Stands in for SQLCipher for Android (net.zetetic:android-database-sqlcipher): its native library
 * cannot load on the JVM under Robolectric. Only the members the app calls are here. The database
 * is kept by the platform SQLite, unencrypted; the passphrase handling of the app stays as written.
 */
package net.sqlcipher.database

import android.content.Context

object SQLiteDatabase {
    /** The platform SQLite needs no native library of its own, so there is nothing to load. */
    @JvmStatic
    fun loadLibs(context: Context) {}
}

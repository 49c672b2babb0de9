/*
 * Stands in for SQLCipher's Room bridge (net.sqlcipher.database.SupportFactory): it hands every
 * open on to androidx.sqlite's framework helper, so Room runs on the platform SQLite. The
 * passphrase is taken as SQLCipher takes it, but the file is not encrypted.
 */
package net.sqlcipher.database

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

/**
 * The passphrase is never read; SQLCipher zeroes this array after the first open.
 */
class SupportFactory(passphrase: ByteArray) : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        FrameworkSQLiteOpenHelperFactory().create(configuration)
}

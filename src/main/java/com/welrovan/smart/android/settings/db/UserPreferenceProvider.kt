/*
 * Serves one SQLite table of preference rows through a content provider, each row holding a key, a
 * type name and a text value. On first start in the main process it also copies older
 * SharedPreferences files into that table. onCreate opens the database with write-ahead logging
 * and then calls migrateIfNeeded, which hands each preference file to migratePrefFileDb; that
 * method encodes every value as text and inserts it through putValue. query reads the table with
 * the caller's selection, insert replaces rows by key, and delete and update change nothing.
 */
package com.welrovan.smart.android.settings.db

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.util.Log
import androidx.core.content.edit
import androidx.core.net.toUri
import com.welrovan.smart.android.common.readCurrentProcessName
import com.welrovan.smart.android.settings.LockSetting

class UserPreferenceProvider : ContentProvider() {

    /**
     * The type column stores the enum constant's name, so rows written before a rename keep the
     * old name.
     */
    enum class KeyType { Int, Bool, Float, Double, String, StringList, Long }
    private class UserPrefDBHelper(ctx: Context?) :
        SQLiteOpenHelper(ctx, DB_NAME, null, DB_VERSION) {

        /**
         * With UNIQUE and REPLACE, a second write of a pref_key deletes the old row and inserts a
         * new one with a fresh id, so each key has at most one row.
         */
        override fun onCreate(db: SQLiteDatabase) {
            // key -> value pairs
            db.execSQL(
                "CREATE TABLE $TABLE_NAME (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "pref_key TEXT," +
                        "type TEXT," +
                        "value TEXT," +
                        "UNIQUE(pref_key) ON CONFLICT REPLACE" +
                        ")"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {
            // Any version change discards every stored preference and recreates an empty table.
            db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
            onCreate(db)
        }
    }
    companion object {
        private const val DB_NAME = "user_pref.db"
        private const val DB_VERSION = 1
        const val TABLE_NAME = "user_settings"
        const val MIGRATION_DONE_KEY = "settings_migration_done"
        val AUTHORITY: String = "com.welrovan.smart.android.user_preference"
        @JvmField val CONTENT_URI: Uri = "content://${AUTHORITY}".toUri()

        @JvmStatic
        fun getLocalizedResources(settings: LockSetting, context: Context): Context = try {
            val config = Configuration(context.resources.configuration)
            config.setLocale(settings.localeSaved)
            context.createConfigurationContext(config)!!
        } catch (e: Exception) {
            context
        }

        /**
         * Blocks re-entry while a migration is in progress and is reset on every return.
         */
        private var isRunning = false
        private fun migrateIfNeeded(context: Context, db: SQLiteDatabase?) {
            if (db == null) return
            if (isRunning) {
                logMessage("Already running")
                return
            }
            isRunning = true
            val appVersionPref = context.getSharedPreferences("app_version", MODE_PRIVATE)
            val version = appVersionPref.getInt("version", 0)
            // Returns early when the done flag is set or when no app version was ever recorded
            // (version 0).
            if (appVersionPref.getBoolean(MIGRATION_DONE_KEY, false) || version == 0) {
                logMessage("Already migrated or not needed$version")
                isRunning = false
                return
            }
            // screenLock pref file
            val screenLockPref = context.getSharedPreferences("_pref_screenlock", MODE_PRIVATE)
            // No key list is passed here, so every entry of the screen-lock file is copied.
            migratePrefFileDb(db, screenLockPref)


            val appPref = context.getSharedPreferences("app", MODE_PRIVATE)
            // Only these listed keys are taken from the app file, and all its other entries stay
            // out of the table.
            migratePrefFileDb(
                db, appPref, listOf(
                    "pref_key__icon_pack_type",
                    "pref_key__icon_pack", "pref_pattern", "pref_passcode_digit", "pref_passcode_4",
                    "pref_passcode_5", "pref_passcode_6"
                )
            )

            // Written after both files are processed, whatever their outcome, so later starts
            // return early at the check above.
            appVersionPref.edit {
                putBoolean(MIGRATION_DONE_KEY, true)
            }
            isRunning = false
        }

        private fun logMessage(e: String) {
        }

        /**
         * Copies one preference file inside a single transaction, and an empty key list means
         * every key is copied. Null values and unsupported types are skipped. Because putValue
         * catches its own errors, one failing row does not undo the others, but an exception
         * elsewhere in the loop rolls back the whole file.
         */
        private fun migratePrefFileDb(
            database: SQLiteDatabase,
            sp: SharedPreferences,
            keys: List<String> = emptyList()
        ) {
            val entries = sp.all
            if (entries != null) {
                try {
                    database.beginTransaction()
                    for ((key, value) in entries) {
                        if (keys.isNotEmpty() && !keys.contains(key)) {
                            continue

                        }
                        if (value == null) {
                            continue
                        }

                        when (value) {
                            is Boolean -> {
                                // Booleans are stored as the text "1" or "0".
                                putValue(
                                    database,
                                    key,
                                    if (value) "1" else "0",
                                    KeyType.Bool
                                )
                            }

                            is Int -> {
                                putValue(
                                    database,
                                    key,
                                    value.toString(),
                                    KeyType.Int
                                )
                            }

                            is Long -> {
                                putValue(
                                    database,
                                    key,
                                    value.toString(),
                                    KeyType.Long
                                )
                            }

                            is Float -> {
                                putValue(
                                    database,
                                    key,
                                    value.toString(),
                                    KeyType.Float
                                )
                            }

                            is String -> {
                                putValue(
                                    database,
                                    key,
                                    value,
                                    KeyType.String
                                )
                            }

                            is Double -> {
                                putValue(
                                    database,
                                    key,
                                    value.toString(),
                                    KeyType.Double
                                )
                            }

                            is MutableSet<*> -> {
                                // In each string of the set, ARRAY_SEPARATOR is replaced by
                                // ARRAY_SEPARATOR_SUBSTITUTE, and then the elements are joined
                                // into one value in the set's iteration order.
                                putValue(
                                    database, key, (value as Set<String>)
                                        .map {
                                            it.replace(
                                                AppSettingsBaseDB.ARRAY_SEPARATOR,
                                                AppSettingsBaseDB.ARRAY_SEPARATOR_SUBSTITUTE
                                            )
                                        }.joinToString(AppSettingsBaseDB.ARRAY_SEPARATOR_SUBSTITUTE),
                                    KeyType.StringList
                                )
                            }

                            else -> {
                                Log.d("TAG", "Type not found ${value::class.java.simpleName}")
                            }
                        }
                    }
                    database.setTransactionSuccessful()
                } catch (e: Exception) {
                    logMessage("Error $e")
                } finally {
                    database.endTransaction()
                }
            }
        }

        private fun putValue(database: SQLiteDatabase, key: String, value: String, type: KeyType) {
            try {
                val cv = ContentValues().apply {
                    put("pref_key", key)
                    put("value", value)
                    put("type", type.name)
                }
                // REPLACE matches the table's own conflict rule, so copying the same key again
                // overwrites its row instead of adding a second one.
                database.insertWithOnConflict(
                    TABLE_NAME, null,
                    cv, SQLiteDatabase.CONFLICT_REPLACE
                )
                logMessage("Migrating-> $cv")
            } catch (e: Exception) {
                Log.d("TAG", "Error while inserting ", e)
            }

        }
    }

    /**
     * Built on first use, after the provider has been given its context.
     */
    private val dbHelper: UserPrefDBHelper by lazy {
        UserPrefDBHelper(context)
    }

    override fun onCreate(): Boolean {
        // Without a context nothing is opened, but the provider still reports success.
        val context = context ?: return true
        val userPreferenceDB = getDb()
        // Write-ahead logging lets reads proceed while a write is in progress.
        userPreferenceDB?.enableWriteAheadLogging()
        val processName = readCurrentProcessName(context)
        // Only a process whose name equals the package name runs the migration.
        if (processName != "com.welrovan.smart.android") {
            logMessage("Not main process to migrate $processName")
        } else {
            migrateIfNeeded(context, userPreferenceDB)
        }
        return true
    }

    @Synchronized
    private fun getDb(): SQLiteDatabase? {
        val new = dbHelper.writableDatabase
        if (new.isReadOnly) {
            val currentProcess = context?.let { readCurrentProcessName(it) }
            if (currentProcess != null && currentProcess != "com.welrovan.smart.android") {
                logMessage("Not main process to migrate $currentProcess")
            } else {
                context
            }
        }
        return new
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        // Ignores the uri and queries the whole table with the caller's selection, projection and
        // order. The caller must close the returned cursor.
        return dbHelper.writableDatabase?.query(
            TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder
        )
    }


    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Writes the values in their own transaction, replacing any row with the same pref_key,
        // and returns the incoming uri instead of a row-specific one.
        val db = getDb() ?: return null
        db.beginTransaction()
        try {
            db.insertWithOnConflict(
                TABLE_NAME, null,
                values, SQLiteDatabase.CONFLICT_REPLACE
            )
            db.setTransactionSuccessful()
        } catch (e: Exception) {

        } finally {
            db.endTransaction()
        }
        return uri
    }

    /**
     * Rows cannot be removed or edited through the provider, and both calls report zero affected
     * rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ) = 0

    override fun getType(uri: Uri): String? = null


}

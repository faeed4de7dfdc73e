/*
 * Checks AppSettings and its storage in UserPreferenceProvider: typed values read back, values are
 * copied into the SharedPreferences file "app", old preference files migrate into the provider
 * once a version is set, and a saved locale yields localized resources. rows reads every stored
 * row through the provider's CONTENT_URI as a map from key to type and value. Writes run on the
 * background thread, so tests call drainIo before reading.
 */
package com.welrovan.smart.android.settings

import android.content.Context
import com.welrovan.smart.android.drainIo
import com.welrovan.smart.android.settings.db.UserPreferenceProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun rows(): Map<String, Pair<String, String>> {
        val rows = HashMap<String, Pair<String, String>>()
        // Columns are read in projection order; a repeated key would keep only its last row in the
        // map.
        app.contentResolver.query(UserPreferenceProvider.CONTENT_URI, arrayOf("pref_key", "type", "value"),
            null, null, null)!!.use { while (it.moveToNext()) rows[it.getString(0)] = it.getString(1) to it.getString(2) }
        return rows
    }

    @Test
    fun typedValuesReadBackAndAreCopiedToPreferences() {
        // Initializes the singleton that AppSettings.get returns.
        AppSettings.init(app)
        val settings = AppSettings.get()
        settings.setString("s", "text")
        settings.setInt("i", 7)
        settings.setLong("l", 8L)
        settings.setFloat("f", 1.5f)
        settings.setDouble("d", 2.5)
        settings.setBool("b", true)
        settings.setStringList("list", listOf("a", "b"))
        // The empty list is asserted below to read back as an empty list.
        settings.setStringList("empty", emptyList())
        drainIo()

        assertEquals("text", settings.getString("s", ""))
        assertEquals(7, settings.getInt("i", 0))
        assertEquals(8L, settings.getLong("l", 0))
        assertEquals(1.5f, settings.getFloat("f", 0f))
        assertEquals(2.5, settings.getDouble("d", 0.0), 0.0)
        assertTrue(settings.getBool("b", false))
        assertEquals(listOf("a", "b"), settings.getStringList("list"))
        assertEquals(emptyList<String>(), settings.getStringList("empty"))
        // A key read as another type gives the default.
        assertEquals(3, settings.getInt("s", 3))
        assertEquals(0f, settings.getFloat("d", 0f))

        val copy = app.getSharedPreferences("app", Context.MODE_PRIVATE)
        assertEquals(7, copy.getInt("i", 0))
        // The copy keeps the Double as the Float 2.5f.
        assertEquals(2.5f, copy.getFloat("d", 0f))
        assertTrue(copy.getBoolean("b", false))
        // In the copy, list items are joined with "§§§".
        assertEquals("a§§§b", copy.getString("list", null))
    }

    @Test
    fun oldPreferencesMigrateOnceAVersionIsSet() {
        // A legacy file holding all four value types, including a string set.
        app.getSharedPreferences("_pref_screenlock", Context.MODE_PRIVATE).edit()
            .putString("pref_pattern", "1234").putInt("pref_count", 3).putBoolean("pref_on", true)
            .putStringSet("pref_set", setOf("x")).commit()
        // Of the two keys in "app", only pref_key__icon_pack migrates; not_listed is left out.
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
            .putString("pref_key__icon_pack", "pack").putString("not_listed", "y").commit()
        val version = app.getSharedPreferences("app_version", Context.MODE_PRIVATE)

        // No version is set yet, so this create migrates nothing and leaves the done flag false.
        Robolectric.buildContentProvider(UserPreferenceProvider::class.java).create()
        assertTrue(rows().isEmpty())
        assertFalse(version.getBoolean(UserPreferenceProvider.MIGRATION_DONE_KEY, false))

        // Version 2 in app_version lets the next create migrate.
        version.edit().putInt("version", 2).commit()
        Robolectric.buildContentProvider(UserPreferenceProvider::class.java).create()
        // Types are stored by name; Bool true is stored as "1", and a one-element set is stored as
        // its element.
        assertEquals(mapOf(
            "pref_pattern" to ("String" to "1234"), "pref_count" to ("Int" to "3"),
            "pref_on" to ("Bool" to "1"), "pref_set" to ("StringList" to "x"),
            "pref_key__icon_pack" to ("String" to "pack")
        ), rows())
        // The done flag is set once the migration has run.
        assertTrue(version.getBoolean(UserPreferenceProvider.MIGRATION_DONE_KEY, false))
    }

    @Test
    fun localizedResourcesUseTheSavedLocale() {
        val lockSetting = LockSetting(app)
        // A language tag that the test expects to resolve to Locale.CANADA_FRENCH.
        lockSetting.setString("pref_key__locale", "fr-CA")
        drainIo()
        // The locale is read through the LockSetting passed in.
        val localized = UserPreferenceProvider.getLocalizedResources(lockSetting, app)
        assertEquals(Locale.CANADA_FRENCH, localized.resources.configuration.locales[0])
    }
}

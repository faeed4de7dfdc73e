/*
 * Tests the search providers that SearchDataHandler keeps, keyed contacts, settings, toggles,
 * search and phone. FakeContacts answers every contacts query with one fixed row. load registers
 * it, starts the Launcher, waits for the handler's own load job, switches off chosen providers
 * through enable- preferences and then loads again through a SearchViewModel. Results are read
 * directly from SearchDataHandler.getResults inside runBlocking. The contacts permission and the
 * write-settings app op are changed through Robolectric shadows to check when contacts and toggles
 * reload.
 */
package com.welrovan.smart.android.search.vm

import android.Manifest
import android.app.AppOpsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Process
import android.provider.ContactsContract
import android.provider.Settings
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.search.model.SearchModel
import com.welrovan.smart.android.search.model.TogglesModel
import com.welrovan.smart.android.search.result.Result
import com.welrovan.smart.android.settings.SearchSettings
import com.welrovan.smart.android.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The device's contacts app: one contact with one number. */
class FakeContacts : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores the uri, selection and sort; the row has two values, so the caller's projection must
     * name exactly two columns, which MatrixCursor.addRow checks.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply { addRow(arrayOf("Ada Lovelace", "555 0100")) }
    override fun getType(uri: Uri): String? = null
    /**
     * Writes are not supported: insert returns null and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ProvidersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val viewModel = SearchViewModel()
    /**
     * Set by load, which every test calls first.
     */
    private lateinit var launcher: Launcher

    /** Starts the Launcher, waits for its own load, then loads again through a SearchViewModel. */
    private fun load(vararg disabled: String): Int {
        // Registered before the Launcher starts, so the contacts authority resolves to
        // FakeContacts.
        Robolectric.setupContentProvider(FakeContacts::class.java, ContactsContract.AUTHORITY)
        launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        // Waits for the load the Launcher starts itself, so the view-model load below begins after
        // it has completed.
        waitFor { SearchDataHandler.loadJob?.isCompleted == true }
        val preferences = SearchSettings.get().defaultPreferences.edit()
        // Each name switches off the preference enable-<name>; commit writes synchronously, before
        // loadAll runs.
        disabled.forEach { preferences.putBoolean("enable-$it", false) }
        preferences.commit()
        var callbacks = 0
        // Counts how often loadAll's callback fires; the first test expects exactly one call.
        viewModel.loadAll(launcher) { callbacks++ }
        waitFor { viewModel.hasLoaded() }
        return callbacks
    }

    private fun results(query: String) = runBlocking { SearchDataHandler.getResults(launcher, query) }

    private fun ids(query: String) = results(query).map { it.id }

    @Test
    fun loadAllLoadsEnabledProvidersOnce() {
        assertEquals(1, load("phone"))
        assertTrue(SearchDataHandler.isReady())
        // Only the enabled providers are registered, so phone is absent.
        assertEquals(setOf("contacts", "settings", "toggles", "search"), SearchDataHandler.providers.keys)
        assertFalse(results("5550100").any { it.id?.startsWith("phone://") == true })
    }

    @Test
    fun togglesMatchByNameAndPrefix() {
        load()
        val wifi = results("wi").first { it is TogglesModel }
        // The relevance and the braced prefix are asserted as the code computes them.
        assertEquals(75, wifi.relevance)
        assertEquals("{Wi}-Fi", wifi.displayName)
        // The query "toggles" returns all three toggles in this order.
        assertEquals(listOf("toggle://wifi", "toggle://bluetooth", "toggle://airplane"),
            results("toggles").filterIsInstance<TogglesModel>().map { it.id })
        assertEquals("Wi-Fi", SearchDataHandler.getToggleProvider()!!.findById("toggle://wifi")!!.displayName)
    }

    @Test
    fun contactsNeedThePermissionAndReloadOnceGranted() {
        load()
        // Without READ_CONTACTS the contact is not found, and only the web entry remains.
        assertEquals(listOf(" on Web"), results("ada").map { it.name })
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // checkIfReload picks up the newly granted permission; the contact appears later, hence
        // waitFor.
        viewModel.checkIfReload()
        waitFor { "tel:555 0100" in ids("ada") }
        assertEquals("{Ada} Lovelace", results("ada").first { it.id == "tel:555 0100" }.displayName)
    }

    @Test
    fun phoneNumbersSettingsScreensAndWebAddresses() {
        load()
        // A number query gives a SearchModel whose url starts with tel:, and single fails on zero
        // or several.
        val call = results("555 0100").filterIsInstance<SearchModel>().single { it.url.startsWith("tel:") }
        assertEquals("555 0100 (call)", Result.fromPojo(call).text.toString())
        assertFalse(ids("hello").any { it?.startsWith("phone://") == true })
        assertTrue(Settings.ACTION_DISPLAY_SETTINGS in ids("display"))
        val web = results("example.com").filterIsInstance<SearchModel>().single { it.id == "url://example.com" }
        assertEquals("example.com", Uri.parse(web.url).host)
        assertFalse(ids("example").contains("url://example"))
    }

    @Test
    fun reloadsNeedThePermissionAndDisposeLeavesNoProvider() {
        load()
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // MODE_ERRORED denies WRITE_SETTINGS to this app's uid.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        val toggles = SearchDataHandler.getToggleProvider()!!
        val wifi = toggles.findById("toggle://wifi")
        SearchDataHandler.reloadAllToggles(app)
        SearchDataHandler.reloadAllContacts(app)
        // A fixed pause instead of waitFor, because both reloads are expected to change nothing
        // that could be waited for.
        Thread.sleep(300)
        // The same instance shows the toggle reload did not run.
        assertSame(wifi, toggles.findById("toggle://wifi"))
        // Without the permission, the contact reload leaves no contact.
        assertNull(SearchDataHandler.getContactProvider()!!.findById("tel:555 0100"))

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        SearchDataHandler.reloadAllToggles(app)
        SearchDataHandler.reloadAllContacts(app)
        // A new object for wifi shows the toggles were rebuilt.
        waitFor { toggles.findById("toggle://wifi") !== wifi }
        waitFor { SearchDataHandler.getContactProvider()!!.findById("tel:555 0100") != null }

        // dispose clears the providers in the background; isReady turns false once that is done.
        viewModel.dispose()
        waitFor { !SearchDataHandler.isReady() }
        assertTrue(SearchDataHandler.providers.isEmpty())
    }
}

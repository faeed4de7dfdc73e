/*
 * Drives app search and app history end to end: each test installs fake launchable apps, starts
 * the Launcher under Robolectric, then queries through one SearchViewModel or a HistorySearcher.
 * Results arrive through callbacks, so the helpers keep the callback value in a local and pump the
 * main looper with waitFor until it is set. Hidden-app and exclusion writes go to the background
 * thread, so each one is followed by drainIo before searching. Launching apps through the launcher
 * is what fills the history that later calls return most recent first.
 */
package com.welrovan.smart.android.search

import android.content.ComponentName
import android.widget.TextView
import com.welrovan.smart.android.AppInfo
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.R
import com.welrovan.smart.android.drainIo
import com.welrovan.smart.android.installApp
import com.welrovan.smart.android.installSixApps
import com.welrovan.smart.android.search.model.AppModel
import com.welrovan.smart.android.search.result.Result
import com.welrovan.smart.android.search.searcher.HistorySearcher
import com.welrovan.smart.android.search.vm.SearchDataHandler
import com.welrovan.smart.android.search.vm.SearchViewModel
import com.welrovan.smart.android.settings.AppSettings
import com.welrovan.smart.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSearchTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own view
     * model.
     */
    private val viewModel = SearchViewModel()

    /**
     * The !! holds because waitFor returns only once results is set, and throws on timeout
     * otherwise.
     */
    private fun search(launcher: Launcher, query: String): List<Result> {
        var results: List<Result>? = null
        viewModel.searchQuery(launcher, query) { results = it }
        waitFor { results != null }
        return results!!
    }

    private fun texts(launcher: Launcher, query: String) = search(launcher, query).map { it.text.toString() }

    /**
     * Pairs the boolean passed to the callback with the names in recentAppList, read after the
     * callback has fired.
     */
    private fun history(launcher: Launcher, max: Int): Pair<Boolean, List<String>> {
        var found: Boolean? = null
        viewModel.onEmptyHistory(launcher, max) { found = it }
        waitFor { found != null }
        return found!! to viewModel.recentAppList.value!!.map { it.name }
    }

    /**
     * The AppInfo gets an empty second argument and launchApp a null one; the history tests rely
     * on these launches being recorded.
     */
    private fun launch(launcher: Launcher, cn: ComponentName) = launcher.launchApp(AppInfo(cn, ""), null)

    @Test
    fun searchRanksMarksAndNormalizes() {
        installSixApps()
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        val results = search(launcher, "ch")
        // "Launcher" holds "ch" too, but the launcher's own package is left out.
        assertEquals(listOf("ch on Web", "Chrome", "Fetch Hub"), results.map { it.text.toString() })
        // displayName wraps the matched span in braces; drop(1) skips the web entry.
        assertEquals(listOf("{Ch}rome", "Fet{ch} Hub"), results.drop(1).map { it.model.displayName })
        // The query "cafe" matches "Café", so the accent does not block the match.
        assertEquals(listOf("cafe on Web", "Café"), texts(launcher, "cafe"))
        // An empty query matches no app: the web entry comes alone before the providers' entries.
        val empty = search(launcher, "")
        assertEquals(" on Web", empty.first().text.toString())
        assertFalse(empty.any { it.model is AppModel })
        // After an emoji the word test reads the name at the matching char: "C" starts a word.
        installApp("com.example.chat", "😀 Chat")
        // The emoji is a surrogate pair of two UTF-16 chars; the asserted relevance pins how a
        // match right after it is scored.
        assertEquals(36, search(launcher, "c").first { it.model.name == "😀 Chat" }.model.relevance)
    }

    @Test
    fun excludedAndHiddenPackagesAreLeftOut() {
        val apps = installSixApps()
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        // Hides Fetch Hub, apps[1], by its flattened ComponentName.
        AppSettings.get().setStringList("pref_key__hidden_apps_list", listOf(apps[1].flattenToString()))
        // The excluded ComponentName names another activity of Chrome's package, yet Chrome drops
        // out entirely; removeFromExcluded below takes only the package name.
        SearchDataHandler.addToExcluded(launcher, ComponentName("com.android.chrome", "other.Activity"))
        drainIo()
        // Both matches are gone: Fetch Hub is hidden and Chrome is excluded.
        assertEquals(listOf("ch on Web"), texts(launcher, "ch"))
        assertFalse("Chrome" in history(launcher, 4).second)

        SearchDataHandler.removeFromExcluded(launcher, "com.android.chrome")
        drainIo()
        // Fetch Hub is still hidden, so only Chrome returns.
        assertEquals(listOf("ch on Web", "Chrome"), texts(launcher, "ch"))
        assertTrue("Chrome" in history(launcher, 4).second)
    }

    @Test
    fun recentAppsComeFirstThenWellKnownOnes() {
        val apps = installSixApps()
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        // apps[3] is Maps and apps[4] is Notes; the later launch comes first in history.
        launch(launcher, apps[3])
        launch(launcher, apps[4])
        assertEquals(true to listOf("Notes", "Maps"), history(launcher, 2))
        // After the two recents, the remaining slots are filled with Chrome and then Café, and the
        // callback still reports true.
        assertEquals(true to listOf("Notes", "Maps", "Chrome", "Café"), history(launcher, 4))

        // A freshly started Launcher sees the same recents, so history outlives the activity
        // instance.
        val restarted = Robolectric.buildActivity(Launcher::class.java).setup().get()
        assertEquals(listOf("Notes", "Maps"), history(restarted, 2).second)
    }

    @Test
    fun fewerAppsThanSlotsAreAllShownRecentFirst() {
        val chrome = installApp("com.android.chrome", "Chrome")
        val fetch = installApp("com.example.fetch", "Fetch Hub")
        val notes = installApp("com.example.notes", "Notes")
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        // Launch order is Fetch Hub, Chrome, Notes; once Fetch Hub is hidden, most recent first
        // gives Notes, Chrome.
        listOf(fetch, chrome, notes).forEach { launch(launcher, it) }
        // Three apps have history, but only two of them are left visible for five slots.
        AppSettings.get().setStringList("pref_key__hidden_apps_list", listOf(fetch.flattenToString()))
        drainIo()
        // The callback reports true even though only two names come back for five slots.
        assertEquals(true to listOf("Notes", "Chrome"), history(launcher, 5))
        val adapter = ResultAdapter(launcher)
        // HistorySearcher fills the adapter itself, so the test polls the adapter's count.
        HistorySearcher(launcher, adapter).execute()
        waitFor { adapter.count == 2 }
        assertEquals(listOf("Notes", "Chrome"), (0 until adapter.count).map { adapter.getItem(it)!!.model.name })
    }

    @Test
    fun queryCancellingHistoryLoadClearsLoading() {
        installSixApps()
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        // The callback is empty because only the loading flag is checked afterwards.
        viewModel.onEmptyHistory(launcher, 5) {}
        // The history load has started and waits for the main thread when the query cancels it.
        Thread.sleep(300)
        search(launcher, "ch")
        // Times out if the cancelled load leaves isLoading true.
        waitFor { viewModel.isLoading.value == false }
    }

    @Test
    fun noAppsGiveNoHistory() {
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        // With no apps installed, the callback reports false and the list is empty.
        assertEquals(false to emptyList<String>(), history(launcher, 2))
    }

    @Test
    fun historySearcherFillsListAndTellsWhetherHistoryAloneFilledIt() {
        val apps = installSixApps()
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        val header = launcher.findViewById<TextView>(R.id.result_header)
        val adapter = ResultAdapter(launcher)
        HistorySearcher(launcher, adapter).execute()
        // Before any launch, five apps fill the list under the "Suggested apps" header.
        waitFor { adapter.count == 5 }
        assertEquals("Suggested apps", header.text.toString())

        // Launches Chrome, Fetch Hub, Café, Maps and Notes in that order, so the list below comes
        // back reversed.
        apps.take(5).forEach { launch(launcher, it) }
        HistorySearcher(launcher, adapter).execute()
        // The header switches to "Recent apps" once history alone fills all five slots.
        waitFor { header.text.toString() == "Recent apps" }
        assertEquals(listOf("Notes", "Maps", "Café", "Fetch Hub", "Chrome"),
            (0 until adapter.count).map { (adapter.getItem(it)!!.model as AppModel).name })
    }
}

/*
 * Robolectric tests that start the real Launcher with six apps installed, then check the
 * suggestions, typing and clearing a query, launching from the recent row, and the long-press
 * menu. Loading and searching run off the main thread, so each check polls with waitFor before it
 * asserts. The list and row are always read back through the activity's views.
 */
package com.welrovan.smart.android

import android.content.ComponentName
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.search.result.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    /**
     * One controller per test instance; setup runs create, start and resume.
     */
    private val controller = Robolectric.buildActivity(Launcher::class.java)
    private val launcher: Launcher get() = controller.get()
    private val list get() = launcher.findViewById<ListView>(R.id.result_list)
    private val recent get() = launcher.findViewById<RecyclerView>(R.id.recent_apps)
    private val header get() = launcher.findViewById<TextView>(R.id.result_header)

    /**
     * Turns each adapter item into its Result text as a plain string, so bold spans are dropped.
     */
    private fun listed() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as Result).text.toString() }

    private fun recentRow(name: String): View {
        // Waits for five laid-out rows, since the row fills in asynchronously.
        waitFor { recent.childCount == 5 }
        return (0 until recent.childCount).map { recent.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.item_app_name).text.toString() == name }
    }

    @Test
    fun startShowsFieldRecentRowAndSuggestions() {
        installSixApps()
        controller.setup()
        // With six apps installed, the list and the recent row each stop at five entries.
        waitFor { list.adapter.count == 5 && recent.adapter!!.itemCount == 5 }
        assertEquals("", launcher.findViewById<EditText>(R.id.search_field).text.toString())
        assertEquals(listOf("Chrome", "Maps", "Café", "Clock", "Fetch Hub"), listed())
        // "Suggested apps" is the text updateHistory shows when launch history alone did not fill
        // the list.
        assertEquals("Suggested apps", header.text.toString())
        assertEquals(View.VISIBLE, header.visibility)
    }

    @Test
    fun typingSearchesAndClearingShowsHistory() {
        installSixApps()
        controller.setup()
        val field = launcher.findViewById<EditText>(R.id.search_field)
        field.setText("ch")
        // The web entry is a SearchModel, whose text is its query followed by its name, giving "ch
        // on Web".
        waitFor { listed().firstOrNull() == "ch on Web" }
        // Chrome matches "ch" at its start and Fetch Hub inside a word. The other apps don't match
        // and are absent.
        assertEquals(listOf("ch on Web", "Chrome", "Fetch Hub"), listed())
        // A search result hides the header.
        assertEquals(View.GONE, header.visibility)

        // Clearing the field takes the history path again, which shows the header.
        field.setText("")
        waitFor { listed().size == 5 && header.visibility == View.VISIBLE }
        assertEquals("Chrome", listed().first())
    }

    @Test
    fun recentRowLaunchesAndOffersAppInfo() {
        installSixApps()
        controller.setup()
        recentRow("Café").performClick()
        // Robolectric records the started intent instead of running it, so its component can be
        // checked.
        val started = shadowOf(launcher).nextStartedActivity
        assertEquals(ComponentName("com.example.cafe", "com.example.cafe.Main"), started.component)
        // Pausing and resuming runs onResume, which reruns showResults with the new launch
        // recorded.
        controller.pause().resume()
        // Café, now the most recent launch, moves to the top of both the list and the row.
        waitFor { listed().firstOrNull() == "Café" && header.text.toString() == "Suggested apps" }
        waitFor { recent.layoutManager!!.findViewByPosition(0)?.findViewById<TextView>(R.id.item_app_name)?.text == "Café" }

        // The test expects the uninstall item hidden for Clock and shown for Café.
        recentRow("Clock").performLongClick()
        assertFalse(uninstallShown())
        recentRow("Café").performLongClick()
        assertTrue(uninstallShown())
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The popup is not shown under Robolectric, so the menu's click listener is called
        // directly.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.item_app_details))
        val details = shadowOf(launcher).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.action)
        // The app details screen is opened with a package: uri naming Café's package.
        assertEquals("package:com.example.cafe", details.dataString)
    }

    private fun uninstallShown(): Boolean {
        val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // The details item must be visible in every menu, whatever happens to uninstall.
        assertTrue(menu.menu.findItem(R.id.item_app_details).isVisible)
        return menu.menu.findItem(R.id.item_app_uninstall).isVisible
    }
}

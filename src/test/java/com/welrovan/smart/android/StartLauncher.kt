package com.welrovan.smart.android

import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.search.result.Result
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: runs the Launcher under Robolectric, its host here, and prints what
 * its screen shows. Its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class StartLauncher {
    @Test
    fun start() {
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        val header = launcher.findViewById<TextView>(R.id.result_header)
        // The header counts as the sign that results are in; reading the list before that could
        // print it empty.
        waitFor { header.text.isNotEmpty() }
        val list = launcher.findViewById<ListView>(R.id.result_list).adapter
        println("Search field: " + launcher.findViewById<EditText>(R.id.search_field).hint)
        // The !! stops the run here if the recent apps row has no adapter yet.
        println("Recent apps row: " + launcher.findViewById<RecyclerView>(R.id.recent_apps).adapter!!.itemCount + " apps")
        // Every list item is taken as a Result; any other kind fails the cast.
        println(header.text.toString() + ": " + (0 until list.count).map { (list.getItem(it) as Result).text })
    }
}

package com.welrovan.smart.android

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Looper
import com.welrovan.smart.android.core.api.AppExecutors
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Installs a launchable app "<pkg>/.Main" in Robolectric's PackageManager. */
fun installApp(pkg: String, label: String, system: Boolean = false): ComponentName {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val cn = ComponentName(pkg, "$pkg.Main")
    val info = pm.addActivityIfNotPresent(cn)
    // Both the activity label and the application label are set, so the name reads the same
    // whichever one is looked up.
    info.nonLocalizedLabel = label
    info.applicationInfo.nonLocalizedLabel = label
    if (system) info.applicationInfo.flags = info.applicationInfo.flags or ApplicationInfo.FLAG_SYSTEM
    pm.addOrUpdateActivity(info)
    // The MAIN/LAUNCHER filter is what lists the app as launchable; without it the app stays out
    // of searches.
    pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    return cn
}

/** Six apps, more than the five that history and suggestions show; Chrome and Maps are well-known. */
fun installSixApps(): List<ComponentName> = listOf(
    installApp("com.android.chrome", "Chrome"), installApp("com.example.fetch", "Fetch Hub"),
    installApp("com.example.cafe", "Café"), installApp("com.google.android.apps.maps", "Maps"),
    installApp("com.example.notes", "Notes"), installApp("com.example.clock", "Clock", system = true)
)

/** Runs the main looper until the condition holds, for at most ten seconds. */
fun waitFor(condition: () -> Boolean) {
    // The ten-second cap makes a condition that never holds fail with "timed out" instead of
    // hanging the run.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each round runs the callbacks posted to the main thread, then sleeps briefly so
        // background threads can move on.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Waits until the settings writes handed to the background thread so far have run. */
fun drainIo() {
    val done = CountDownLatch(1)
    // This relies on the IO executor running tasks in the order given, so the latch opens only
    // after the earlier writes.
    AppExecutors.executeOnIoThread { done.countDown() }
    check(done.await(10, TimeUnit.SECONDS))
}

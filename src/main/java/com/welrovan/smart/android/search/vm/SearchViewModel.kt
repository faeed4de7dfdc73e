/*
 * Drives the launcher's search screen state: it loads all search data, runs queries off the main
 * thread and builds a recent-apps list for when the query is empty. Query runs and history loads
 * share one job slot, so starting either cancels whichever of them is still running. Progress is
 * published through isLoading and the history through recentAppList. Callbacks from searchQuery
 * and onEmptyHistory run on the main thread. dispose stops pending work and disconnects the data
 * handler when the screen goes away.
 */
package com.welrovan.smart.android.search.vm

import android.content.ComponentName
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.config.SearchAppFilter
import com.welrovan.smart.android.diy.ThemeProvider
import com.welrovan.smart.android.models.AppComparator
import com.welrovan.smart.android.search.model.AppModel
import com.welrovan.smart.android.search.result.Result
import com.welrovan.smart.android.settings.AppSettings
import com.welrovan.smart.android.settings.SearchSettings
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchViewModel : ViewModel() {
    /**
     * Holds only the latest query or history job, so a new request can cancel a superseded one
     * before it delivers a result.
     */
    private var loadSearchJob: Job? = null
    private var isHistory = false
    private var loadedAll = false
    val isLoading = MutableLiveData(false)
    val recentAppList = MutableLiveData(listOf<AppModel>())

    fun hasLoaded(): Boolean {
        return loadedAll
    }

    fun loadAll(activity: Launcher, callback: () -> Unit) {
        // Reset before launching so hasLoaded reports false for the whole reload, including when
        // loadAll is called again.
        loadedAll = false
        viewModelScope.launch {
            isLoading.postValue(true)
            SearchDataHandler.loadAll(
                activity.applicationContext,
                object : SearchDataHandler.IOnSearchLoadCallback {
                    override fun onLoadedAll() {
                        loadedAll = true
                        isLoading.postValue(false)
                        callback()
                    }

                    // Per-provider progress is ignored; only onLoadedAll ends the loading state
                    // and fires the callback.
                    override fun onLoaded(provider: String?) {}
                })

        }
    }

    fun searchQuery(
        activity: Launcher,
        query: String,
        callback: (data: List<Result>) -> Unit
    ) {
        loadSearchJob?.cancel()
        loadSearchJob = viewModelScope.launch {
            val results =
                withContext(Dispatchers.IO) {
                    SearchDataHandler.getResults(activity, query)
                }
            val data = ArrayList<Result>()
            if (results.isNotEmpty()) {
                for (pojo in results) {
                    data.add(Result.fromPojo(pojo))
                }
            }

            // Entering withContext checks for cancellation, so a query replaced in the meantime
            // does not call back.
            withContext(Dispatchers.Main) {
                callback(data)
            }
        }
    }


    fun onEmptyHistory(launcher: Launcher, maxRecords: Int, callback: (Boolean) -> Unit) {
        loadSearchJob?.cancel()
        // The whole body runs on IO, so LiveData values are posted rather than set.
        loadSearchJob = viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val history = loadHistory(launcher, maxRecords)
                recentAppList.postValue(history)
                withContext(Dispatchers.Main) {
                    callback(history.isNotEmpty())
                }
            } finally {
                // Also runs when a query cancels this load, so the loading state is cleared.
                isLoading.postValue(false)
            }
        }
    }

    /**
     * Ranks the most recently launched apps first, then fills any remaining rows up to maxRecords
     * with other visible apps ordered by relevance.
     */
    private fun loadHistory(
        launcher: Launcher,
        maxRecords: Int
    ): List<AppModel> {
        val launcherStats = launcher.stats
        val showAppPredicate = SearchAppFilter()
        val excludedApps = HashSet<ComponentName>()
        val excludedPackages = HashSet<String>()

        val excludeSet = SearchSettings.get().excludeAppInSearch()
        for (flatName in excludeSet) {
            // Malformed names give null and are skipped; a valid name excludes its whole package,
            // not just that component.
            ComponentName.unflattenFromString(flatName)?.let { cn ->
                excludedPackages.add(cn.packageName)
                excludedApps.add(cn)
            }
        }

        val hiddenAppSet = AppSettings.get().hiddenAppsList
        for (flatName in hiddenAppSet) {
            ComponentName.unflattenFromString(flatName)?.let { cn ->
                excludedApps.add(cn)
                excludedPackages.add(cn.packageName)
            }
        }

        val allApps = ArrayList<AppModel>()
        allApps.addAll(launcher.model.mBgAllAppsList.allAppModels.filterNotNull())

        val appList = ArrayList<AppModel>()

        for (item in allApps) {
            // Apps without a component cannot be matched against the exclusions and are dropped.
            if (item.info == null || item.info.componentName == null) {
                continue
            }
            val componentName = item.info.componentName
            if (!excludedPackages.contains(componentName.packageName) &&
                !excludedApps.contains(componentName)
            ) {
                if (showAppPredicate.shouldShowApp(componentName)) {
                    item.displayName = item.name
                    appList.add(item)
                }
            }
        }
        allApps.clear()
        // Sorts with the recent-launch comparator over launcherStats, so the first historyCount
        // rows form the history.
        appList.sortWith(AppComparator.getAppModelLaunchRecentComparator(launcherStats))

        // Example: historyCount 3, maxRecords 8 and 20 filtered apps give 3 history rows plus the
        // best 5 of the other 17. A maxRecords of zero or less returns an empty list at the size
        // check below.
        val historyCount = min(launcherStats.historyCount, maxRecords)
        val historyData: ArrayList<AppModel> = ArrayList()

        // The history rows are at most as many as the filtered apps.
        if (historyCount > 0) {
            historyData.addAll(appList.subList(0, min(historyCount, appList.size)))
        }
        // When history alone fills maxRecords, the relevance ranking is skipped.
        if (historyData.size >= maxRecords) {
            isHistory = true
            appList.clear()
            return ArrayList(historyData)
        } else {
            isHistory = false
        }

        // Copied because subList is only a view of appList, which is cleared on the next line.
        val localResults = ArrayList(appList.subList(historyData.size, appList.size))
        appList.clear()

        val famousPackage = ThemeProvider.getFamousApp(launcher)
        val mostUsed = mostUsed.toList()
        // Relevance follows list order; popular packages get a one-off boost
        var alphaOrder = localResults.size
        for (item in localResults) {
            val componentName = item.info.componentName
            // nextOrder is taken before any boost, so a boost lifts only this item. Example: three
            // items where only the second is popular get 3, 200002 and 1.
            val nextOrder = alphaOrder - 1

            if (mostUsed.contains(componentName.packageName)) {
                alphaOrder += 200000
                item.relevance = alphaOrder
            } else if (famousPackage.contains(componentName.packageName)) {
                alphaOrder += 100000
                item.relevance = alphaOrder
            } else {
                item.relevance = alphaOrder
            }
            alphaOrder = nextOrder
        }

        // Highest relevance first; equal scores are ordered by package name.
        localResults.sortWith(compareByDescending<AppModel> { it.relevance }.thenBy {
            it.info.componentName.packageName })

        val finalList = ArrayList<AppModel>(maxRecords)
        finalList.addAll(historyData)

        val remainingSize = maxRecords - finalList.size
        // At most remainingSize local results are appended, so finalList never exceeds maxRecords.
        if (remainingSize > 0) {
            finalList.addAll(localResults.subList(0, min(remainingSize, localResults.size)))
        }
        localResults.clear()

        return finalList
    }

    fun dispose() {
        loadSearchJob?.cancel()
        // Assigned with value rather than posted, so dispose must be called on the main thread.
        recentAppList.value = listOf()
        SearchDataHandler.disconnect()
    }

    fun checkIfReload() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Each provider reloads only when it reports that it should, and the reload runs
                // on IO.
                SearchDataHandler.getContactProvider()?.let {
                    if (it.shouldReload()) {
                        isLoading.postValue(true)
                        it.reload()
                    }
                }
                SearchDataHandler.getToggleProvider()?.let {
                    if (it.shouldReload()) {
                        isLoading.postValue(true)
                        it.reload()
                    }
                }
                // Cleared even when neither provider reloaded.
                isLoading.postValue(false)
            }
        }
    }

    companion object {
        /**
         * Packages that get the largest relevance boost in loadHistory; JvmStatic lets Java
         * callers reach the getter as a static method.
         */
        @JvmStatic
        val mostUsed =
            arrayOf(
                "com.whatsapp",
                "com.twitter.android",
                "com.instagram.android",
                "com.facebook.katana",
                "com.facebook.orca",
                "com.skype.android.kddi",
                "com.snapchat.android",
                "jp.naver.line.android",
                "com.skype.android.lite",
                "com.skype.android.verizon",
                "com.uc.browser.hd",
                "com.uc.browser.en",
                "com.mxtech.videoplayer.ad",
                "com.bbm",
                "com.viber.voip",
                "com.opera.browser",
                "org.videolan.vlc",
                "com.pinterest"
            )


    }
}

/*
 * Gathers launcher search results from two sources: a fuzzy match over installed apps and a set of
 * named providers that are created and initialized in the background. loadAll starts
 * loadProviders, which clears the shared provider map, connects each enabled provider in parallel
 * and then reports readiness through the stored callback. The provider map and the ready flag are
 * shared across coroutines and guarded by one lock, and readers take snapshots of the map before
 * iterating. getResults depends on loadAll having filled the map; until then it returns only the
 * web entry and app matches.
 */
package com.welrovan.smart.android.search.vm

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.util.Log
import android.util.Pair

import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.config.SearchAppFilter
import com.welrovan.smart.android.search.model.AppModel
import com.welrovan.smart.android.search.model.BaseModel
import com.welrovan.smart.android.search.model.ModelComparator
import com.welrovan.smart.android.search.model.SearchModel
import com.welrovan.smart.android.search.normalizer.StringNormalizer
import com.welrovan.smart.android.settings.AppSettings
import com.welrovan.smart.android.settings.SearchSettings

import java.util.HashSet
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object SearchDataHandler {
    /**
     * Callback pair for a load: onLoaded fires for each provider after its init succeeds, and
     * onLoadedAll fires once every stored provider reports isLoaded.
     */
    interface IOnSearchLoadCallback {
        fun onLoadedAll()
        fun onLoaded(provider: String?)
    }

    /**
     * Guards providers and providersReady; every write to either, and each snapshot of the map,
     * goes through it.
     */
    internal val lock = Any()
    /**
     * Each name is both the key in providers and the suffix of its enable-<name> preference, and
     * createProvider maps it to a class.
     */
    internal val PROVIDER_NAMES = listOf("contacts", "settings", "toggles", "search", "phone")
    /**
     * Holds only providers whose init finished without throwing.
     */
    internal val providers = HashMap<String, IProvider>()
    internal var providersReady: Boolean = false
    internal var callback: IOnSearchLoadCallback? = null
    /**
     * Handle of the current load, kept so that a new loadAll can cancel it.
     */
    internal var loadJob: Job? = null

    // ─── Reload ─────────────────────────────────────────────────

    fun reloadAllContacts(context: Context?) {
        // Reloads only when a context is given, the contacts provider is registered and it holds
        // its permission; the reload runs on a fresh IO scope that nothing cancels, and the call
        // returns at once.
        context?.let {
            getContactProvider()?.let { provider ->
                if (provider.hasPermission(it))
                    CoroutineScope(Dispatchers.IO).launch { provider.reload() }
            }
        }

    }

    /**
     * Uses the same conditions as reloadAllContacts, applied to the toggles provider.
     */
    fun reloadAllToggles(context: Context?) {
        context?.let {
            getToggleProvider()?.let { provider ->
                if (provider.hasPermission(it))
                    CoroutineScope(Dispatchers.IO).launch { provider.reload() }
            }
        }

    }

    // ────────────────────────────────────────────────────────────
// Initialize / Load Providers
// ────────────────────────────────────────────────────────────

    /**
     * Loads all enabled providers in the background, cancelling any load still running.
     */
    suspend fun loadAll(
        context: Context?,
        onLoadCallback: IOnSearchLoadCallback?
    ) {
        coroutineScope {
            // cancel only requests cancellation; the new job is launched without waiting for the
            // old one to finish.
            loadJob?.cancel() // Cancel previous load if starting a new one
            callback = onLoadCallback
            loadJob = launch(Dispatchers.IO) {
                loadProviders(context)
            }
            // Joining makes loadAll suspend until every provider has been tried and the ready
            // check has run.
            loadJob?.join()
        }
    }

    internal suspend fun loadProviders(ctx: Context?) {
        // Clearing first means the already-loaded check in connectProvider never skips a provider
        // during a full load.
        synchronized(lock) {
            providers.clear()
            providersReady = false
        }

        val pref = SearchSettings.get().defaultPreferences
        // Each enabled name connects in its own child coroutine, and coroutineScope returns only
        // after all of them finish, so the ready check sees the final map. A missing preference
        // counts as enabled.
        coroutineScope {
            PROVIDER_NAMES.forEach { name ->
                launch {
                    if (pref.getBoolean("enable-$name", true)) {
                        connectProvider(ctx, name)
                    }
                }
            }
        }

        checkAllProvidersLoaded()
    }

    // ────────────────────────────────────────────────────────────
// Load / Reload Single Provider
// ────────────────────────────────────────────────────────────


    internal suspend fun connectProvider(context: Context?, providerName: String) {

        // Skip providers that are already loaded
        if (providers[providerName]?.isLoaded == true) return
        try {
            // Unknown names yield null and are skipped silently.
            val provider = createProvider(providerName) ?: return
            withContext(Dispatchers.IO) {
                // A null context throws here; the catch logs it, and the provider is never stored.
                provider.init(context!!)
            }
            // onLoaded fires on the IO thread, before the provider is visible in the map.
            callback?.onLoaded(providerName)
            synchronized(lock) {
                providers[providerName] = provider
            }
        } catch (e: Exception) {
            // A provider that fails is left out of the map, so it neither blocks readiness nor
            // counts toward it.
            Log.e("DataHandler", "Provider init failed: $providerName", e)
        }
    }

    // ────────────────────────────────────────────────────────────
// Helpers
// ────────────────────────────────────────────────────────────

    private fun createProvider(name: String): IProvider? = when (name) {
        "toggles" -> TogglesProvider()
        "search" -> SearchProvider()
        "contacts" -> ContactsProvider()
        "phone" -> PhoneProvider()
        "settings" -> SettingsProvider()
        else -> null
    }

    private suspend fun checkAllProvidersLoaded() {
        synchronized(lock) {
            // all() is true for an empty collection, so a load in which every provider is disabled
            // or failed still ends as ready.
            providersReady = synchronized(lock) { providers.values }.all { it.isLoaded }
        }

        if (isReady()) {
            // onLoadedAll is delivered on the main thread, unlike onLoaded.
            withContext(Dispatchers.Main) {
                callback?.onLoadedAll()
            }
        }
    }

    /**
     * Reflects the last loadProviders or disconnect and is false while a load is clearing and
     * reconnecting.
     */
    fun isReady(): Boolean = providersReady

    // ─── Getters ────────────────────────────────────────────────

    fun getToggleProvider(): TogglesProvider? = providers["toggles"] as? TogglesProvider
    fun getContactProvider(): ContactsProvider? = providers["contacts"] as? ContactsProvider

    /**
     * Returns combined search results: the web entry and matching apps first,
     * followed by the results of all providers.
     */
    suspend fun getResults(launcher: Launcher, query: String): ArrayList<BaseModel> {
        // The query is lowercased with the default locale and trimmed; the same fixed query goes
        // to the web entry, the app search and every provider.
        val fixedQuery = query.lowercase(Locale.getDefault()).trim()
        val results = ArrayList<BaseModel>()

        val defaultResult = SearchModel()
        defaultResult.query = fixedQuery
        // 1000 sits well above app scores, which top out near 100 (40 letter points plus 60
        // word-start points at a bias of 1.0).
        defaultResult.relevance = 1000
        defaultResult.url = "cmm:"
        defaultResult.name = " on Web"
        results.add(defaultResult)

        val appResults = withContext(Dispatchers.IO) {
            searchApp(fixedQuery, launcher)
        }
        results.addAll(appResults)

        // Providers are queried one after another
        val providerResults = ArrayList<BaseModel>()
        // The snapshot is taken under the lock, so providers connecting or disconnecting meanwhile
        // cannot change the loop; each provider's getResults runs on the caller's dispatcher.
        val providersSnapshot = synchronized(lock) { providers.values.toList() }
        for (provider in providersSnapshot) {
            providerResults.addAll(provider.getResults(fixedQuery))
        }

        // The web entry and apps are sorted apart from provider results and placed before them, so
        // a provider match never moves ahead of an app match, whatever their relevance.
        results.sortWith(ModelComparator())
        providerResults.sortWith(ModelComparator())
        results.addAll(providerResults)

        return results
    }

    // ─── Excluded apps ──────────────────────────────────────────

    fun addToExcluded(context: Context, cn: ComponentName) {
        val currentList = SearchSettings.get().excludeAppInSearch()
        // The set drops duplicates; the flattened form is what searchApp parses back with
        // unflattenFromString.
        val set = currentList.toMutableSet()
        set.add(cn.flattenToString())
        SearchSettings.get().excludeAppInSearch(context, set.toList())
    }

    fun removeFromExcluded(context: Context, pkg: String) {
        val currentList = SearchSettings.get().excludeAppInSearch()
        // Removes every entry whose string contains pkg, so all excluded components of that
        // package go at once, along with any entry where pkg appears as a substring.
        val list = currentList.filterNot { it.contains(pkg) }
        SearchSettings.get().excludeAppInSearch(context, list)
    }

    // ─── Unicode helpers ────────────────────────────────────────

    private fun getCodePoints(input: String?): IntArray {
        // Null gives an empty array, which searchApp treats as a query that matches nothing.
        if (input == null) return IntArray(0)
        // From API 24 the String.codePoints stream is used; earlier versions walk by code point so
        // that a surrogate pair fills one slot, e.g. a lone emoji has length 2 but yields one
        // element.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return input.codePoints().toArray()
        }
        val length = input.length
        val res = IntArray(input.codePointCount(0, length))
        var i = 0
        var c = 0
        while (i < length) {
            res[c] = Character.codePointAt(input, i)
            i = input.offsetByCodePoints(i, 1)
            c++
        }
        return res
    }

    // ─── App Search ─────────────────────────────────────────────

    internal fun searchApp(query: String?, launcher: Launcher): ArrayList<AppModel> {
        // Null or empty queries return an empty list before any settings are read.
        if (query.isNullOrEmpty()) {
            return ArrayList()
        }
        val results = ArrayList<AppModel>()
        try {
            val q = StringNormalizer.normalize(query)
            val excludedAppSet = HashSet<ComponentName>()
            val excludedAppNameSet = HashSet<String?>()

            // Entries that fail to parse are skipped. Each parsed entry excludes both the exact
            // component and, through its package name, every other activity of that package.
            val excluded = SearchSettings.get().excludeAppInSearch()
            if (excluded.isNotEmpty()) {
                for (exclude in excluded) {
                    val excludedApp = ComponentName.unflattenFromString(exclude)
                    if (excludedApp != null) {
                        excludedAppSet.add(excludedApp)
                        excludedAppNameSet.add(excludedApp.packageName)
                    }
                }
            }
            // Hidden apps are excluded in the same way as search exclusions.
            for (hidden in AppSettings.get().hiddenAppsList) {
                val excludedApp = ComponentName.unflattenFromString(hidden)
                if (excludedApp != null) {
                    excludedAppSet.add(excludedApp)
                    excludedAppNameSet.add(excludedApp.packageName)
                }
            }
            val appFilter = SearchAppFilter()

            val appsModel = ArrayList<AppModel>()
            val allAppsList = launcher.getModel().mBgAllAppsList
            val apps = allAppsList.getAllAppModels()
            // Null entries of the all-apps list are dropped.
            appsModel.addAll(apps.filterNotNull())
            val codePointQ = getCodePoints(q)

            // Query code points are matched as an ordered subsequence of the normalized name;
            // consecutive matches form one span [begin, end), and any unmatched name character
            // closes the current span.
            for (app in appsModel) {
                val info = app.info ?: continue

                val cn = info.componentName
                if ((excludedAppNameSet.contains(cn.packageName) ||
                            excludedAppSet.contains(cn)) || !appFilter.shouldShowApp(cn)) {
                    continue
                }

                val fixedAppName = app.nameNormalized
                if (fixedAppName == null) {
                    Log.e("App.", "app.title" + info.title)
                    continue
                }
                val codePointName = getCodePoints(fixedAppName)

                var wordStartHits = 0
                var wordStarts = 0
                var index = 0

                val spans = ArrayList<Pair<Int?, Int?>>()
                var beginOfMatch = -1

                val nameLength = codePointName.size
                var i = 0
                while (i < nameLength) {
                    val c = codePointName[i]
                    // A word starts at index 0, after whitespace, or at an uppercase letter in the
                    // display name. The code points come from the normalized name, and the word
                    // test reads the display name at the char offset of the same code point.
                    val isBeginOfWord =
                        if (i == 0) {
                            true
                        } else {
                            // offsetByCodePoints throws if the normalized name has more code
                            // points than the display name; the outer catch then ends the search.
                            val offset = app.name.offsetByCodePoints(0, i)
                            Character.isWhitespace(app.name.codePointBefore(offset))
                                    || Character.isUpperCase(app.name.codePointAt(offset))
                        }

                    if (isBeginOfWord) ++wordStarts
                    // Example with query gm, name gmail and display name Gmail: g and m match at 0
                    // and 1 (index 2, one word-start hit out of one word start), then a closes
                    // span (0,2). The score is 40*2/5=16 plus 60*1/1=60, times a bias of
                    // 0.2+0.8/1=1.0, giving 76.
                    if (index < codePointQ.size && (c == codePointQ[index])) {
                        if (beginOfMatch == -1) {
                            beginOfMatch = i
                        }
                        if (isBeginOfWord) ++wordStartHits

                        ++index
                    } else if (beginOfMatch != -1) {
                        spans.add(Pair.create(beginOfMatch, i))
                        beginOfMatch = -1
                    }
                    i++
                }

                // A match still open at the end runs to the name's length.
                if (beginOfMatch != -1) {
                    spans.add(Pair.create(beginOfMatch, codePointName.size))
                }
                // The score is 0 unless every query code point was matched; an empty query leaves
                // no spans and also scores 0.
                val relevance = if (index != codePointQ.size || spans.isEmpty()) {
                    0
                } else {
                    val letterRatio = (40 * (index / codePointName.size.toDouble())).toInt()
                    val wordStartRatio = (60 * (wordStartHits / Math.max(wordStarts, 1).toDouble())).toInt()
                    // More spans lower the bias: one span keeps 1.0, two give 0.6 and four give
                    // 0.4, so contiguous matches outrank scattered ones.
                    val bias = 0.2 + 0.8 * (1.0 / spans.size)
                    ((letterRatio + wordStartRatio) * bias).toInt()
                }

                // Only apps with a positive score are updated and returned; apps that do not match
                // keep their earlier relevance and highlight.
                if (relevance > 0) {
                    app.relevance = relevance
                    app.setDisplayNameHighlightRegion(spans)
                    results.add(app)
                }
            }
            appsModel.clear()
        } catch (e: Exception) {
            // Keep whatever matched before the failure
            Log.e("DataHandler", "App search failed", e)
        }
        return results
    }

    fun disconnect() {
        // Runs detached on IO and returns at once. Providers are destroyed outside the lock, then
        // the map is cleared and readiness reset, so isReady can still read true briefly after
        // disconnect returns.
        CoroutineScope(Dispatchers.IO).launch {
            val providersSnapshot = synchronized(lock) { providers.values.toList() }
            for (provider in providersSnapshot) {
                provider.onDestroy()
            }
            synchronized(lock) {
                providers.clear()
                providersReady = false
            }
        }
    }

}

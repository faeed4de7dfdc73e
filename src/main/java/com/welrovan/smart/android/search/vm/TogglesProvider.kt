/*
 * Ranks cached toggle items against a search query and marks the matched text for display, reading
 * the shared items list only under a lock on it. init and reload both store the lower-cased
 * localized toggles prefix, which getResults needs before its first call. Items come from
 * LoadTogglesModelsTask.
 */
package com.welrovan.smart.android.search.vm

import android.content.Context
import com.welrovan.smart.android.core.R
import com.welrovan.smart.android.search.model.BaseModel
import com.welrovan.smart.android.search.model.TogglesModel
import com.welrovan.smart.android.utils.PermissionUtils
import java.util.Locale

class TogglesProvider : Provider<TogglesModel>() {

    private lateinit var togglePrefix: String

    override fun hasPermission(context: Context): Boolean {
        return PermissionUtils.canWrite(context)
    }

    override suspend fun init(context: Context) {
        super.init(context)
        togglePrefix = context.getString(R.string.search_toggles_prefix).lowercase(Locale.ROOT)
    }

    override suspend fun reload() {
        super.reload()

        togglePrefix = context.getString(R.string.search_toggles_prefix).lowercase(Locale.ROOT)
    }

    override suspend fun getResults(query: String): ArrayList<TogglesModel> {
        val list = ArrayList<TogglesModel>()
        val queryLower = query.lowercase(Locale.ROOT)
        synchronized(items) {
            items.forEach {
                val nameNormalized = it.nameNormalized!!
                // The first true case wins. For query "wi", the name "wi-fi" scores 75, "home
                // wifi" scores 30 and "xwi" scores 1. A query that only begins the toggles prefix
                // scores 4. An empty query starts every name, so every item scores 75.
                val relevance = when {
                    nameNormalized.startsWith(queryLower) -> 75
                    nameNormalized.contains(" $queryLower") -> 30
                    nameNormalized.contains(queryLower) -> 1
                    togglePrefix.startsWith(queryLower) -> 4
                    else -> 0
                }
                if (relevance > 0) {
                    // Wraps the first case-insensitive occurrence of the raw query in braces, so
                    // "Wi-Fi" becomes "{Wi}-Fi". On a prefix-only match the name is left
                    // unchanged.
                    it.displayName = it.name.replaceFirst(
                        Regex("(?i)" + Regex.escape(query)),
                        "{$0}"
                    )
                    it.relevance = relevance
                    list.add(it)
                }
            }
        }
        return list
    }

    override fun findById(id: String): BaseModel? {
        var found: TogglesModel? = null
        synchronized(items) {
            found = items.firstOrNull { it.id == id }
            if (found != null) {
                // Removes braces left on the shared item by an earlier search.
                found!!.displayName = found!!.name
            }
        }
        return found
    }

    override suspend fun loadModels(): ArrayList<TogglesModel> {
        return LoadTogglesModelsTask(context).load()
    }
}

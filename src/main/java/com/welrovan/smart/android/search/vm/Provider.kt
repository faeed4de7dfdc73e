package com.welrovan.smart.android.search.vm

import android.content.Context
import com.welrovan.smart.android.search.model.BaseModel
import java.util.Locale

/**
 * Base of the search providers: holds the models that [loadModels] gives, guarded by
 * `synchronized(items)`.
 */
abstract class Provider<T : BaseModel> : IProvider {
    protected lateinit var context: Context
    protected val items = ArrayList<T>()
    /**
     * Set only after the items are in place, so true means the list is ready to search.
     */
    override var isLoaded = false
        protected set

    /** Loads the provider's models; called on a background thread. */
    abstract suspend fun loadModels(): ArrayList<T>

    override suspend fun init(context: Context) {
        this.context = context
        reload()
    }

    override suspend fun reload() {
        // Models load outside the lock, so searches keep using the old list until the swap.
        val models = loadModels()
        synchronized(items) {
            items.clear()
            items.addAll(models)
        }
        isLoaded = true
    }

    override suspend fun onDestroy() {
        synchronized(items) { items.clear() }
        isLoaded = false
    }

    override fun hasPermission(context: Context): Boolean = true

    /**
     * The models whose name holds the query: 75 when the name starts with it, 30 when a word does,
     * 1 otherwise; the first match is put in braces in the display name.
     */
    override suspend fun getResults(query: String): ArrayList<T> {
        val queryLower = query.lowercase(Locale.ROOT)
        val list = ArrayList<T>()
        synchronized(items) {
            for (model in items) {
                val nameNormalized = model.nameNormalized ?: continue
                model.relevance = when {
                    // The first branch that holds wins: a name starting with the query scores 75
                    // even if a later word also starts with it.
                    nameNormalized.startsWith(queryLower) -> 75
                    // A leading space marks a word start, so "hub" matches "fetch hub" here.
                    nameNormalized.contains(" $queryLower") -> 30
                    nameNormalized.contains(queryLower) -> 1
                    else -> continue
                }
                // The results are the shared item objects, so each search overwrites their
                // relevance and display name; Regex.escape makes characters like '.' in the query
                // match literally.
                model.displayName =
                    model.name.replaceFirst(Regex("(?i)" + Regex.escape(query)), "{$0}")
                list.add(model)
            }
        }
        return list
    }

    override fun findById(id: String): BaseModel? = synchronized(items) {
        items.firstOrNull { it.id == id }
    }
}

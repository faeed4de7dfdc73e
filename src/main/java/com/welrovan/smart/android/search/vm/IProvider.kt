package com.welrovan.smart.android.search.vm

import android.content.Context

import com.welrovan.smart.android.search.model.BaseModel

import java.util.ArrayList

interface IProvider {
    /**
     * Get results for a given [query].
     */
    suspend fun getResults(query: String): ArrayList<out BaseModel>

    /**
     * Tell whether the provider is loaded or not.
     */
    val isLoaded: Boolean

    /**
     * Whether the provider requires reload when it's ready.
     *
     * @return false by default.
     */
    fun shouldReload(): Boolean = false

    /**
     * Initialize the provider and get the data.
     */
    suspend fun init(context: Context)

    /**
     * Called when the provider is destroyed.
     */
    suspend fun onDestroy()

    /**
     * Whether the provider has the permission it needs to get data on [context].
     */
    fun hasPermission(context: Context): Boolean

    /**
     * Reload the whole data if possible.
     */
    suspend fun reload()

    /**
     * Find a model by its *ID*.
     */
    fun findById(id: String): BaseModel?

    /**
     * Whether the provider can find an item by *ID* without initializing.
     */
    fun mayFindById(id: String): Boolean = false
}

package com.welrovan.smart.android.search.vm

import android.content.Context
import com.welrovan.smart.android.R
import com.welrovan.smart.android.search.model.TogglesModel

/** Builds the device toggles that the search offers. */
class LoadTogglesModelsTask(private val context: Context) {
    /**
     * New models on each call, with labels read from the context's resources.
     */
    fun load(): ArrayList<TogglesModel> = arrayListOf(
        TogglesModel("toggle://wifi", context.getString(R.string.toggle_wifi)),
        TogglesModel("toggle://bluetooth", context.getString(R.string.toggle_bluetooth)),
        TogglesModel("toggle://airplane", context.getString(R.string.toggle_airplane))
    )
}

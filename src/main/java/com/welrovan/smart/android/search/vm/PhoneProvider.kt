package com.welrovan.smart.android.search.vm

import android.net.Uri
import android.util.Patterns
import com.welrovan.smart.android.R
import com.welrovan.smart.android.search.model.SearchModel

/** For a query that is a phone number, one entry whose url calls it. */
class PhoneProvider : Provider<SearchModel>() {
    /**
     * Nothing to preload: the result comes from the query alone.
     */
    override suspend fun loadModels(): ArrayList<SearchModel> = ArrayList()

    /**
     * The whole query must look like a phone number; Uri.encode escapes characters such as # in
     * the tel: url.
     */
    override suspend fun getResults(query: String): ArrayList<SearchModel> =
        if (Patterns.PHONE.matcher(query).matches()) arrayListOf(
            SearchModel("phone://$query", query, context.getString(R.string.search_call), "tel:" + Uri.encode(query))
        ) else ArrayList()
}

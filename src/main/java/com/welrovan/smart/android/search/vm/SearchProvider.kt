package com.welrovan.smart.android.search.vm

import android.util.Patterns
import android.webkit.URLUtil
import com.welrovan.smart.android.R
import com.welrovan.smart.android.search.model.SearchModel

/** For a query that is a web address, one entry whose url opens it. */
class SearchProvider : Provider<SearchModel>() {
    override suspend fun loadModels(): ArrayList<SearchModel> = ArrayList()

    override suspend fun getResults(query: String): ArrayList<SearchModel> =
        if (Patterns.WEB_URL.matcher(query).matches()) arrayListOf(
            SearchModel("url://$query", query, context.getString(R.string.search_open_address), URLUtil.guessUrl(query))
        ) else ArrayList()
}

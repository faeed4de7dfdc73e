/*
 * Pairs a news item with display state, and counts it as sponsored when its origin uppercases to
 * SPONSORED and isDcOnlyProvider isn't true.
 */
package com.welrovan.smart.android.news.tbl.model

data class NewsTbl(
    val data: NewsTblItem,
    val visible: String,
    var marked: Boolean
) {
    val isSponsored: Boolean
        get() {
            return data.isDcOnlyProvider != true && data.origin.uppercase() == "SPONSORED"
        }
}

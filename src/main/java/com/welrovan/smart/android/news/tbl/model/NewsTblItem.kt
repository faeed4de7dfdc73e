/*
 * A data class, so equals, hashCode and copy use both fields.
 */
package com.welrovan.smart.android.news.tbl.model

data class NewsTblItem(
    val origin: String,
    val isDcOnlyProvider: Boolean?
)

/*
 * Rendered notification text plus a percent out of 100, or an indeterminate flag.
 */
package com.galrafen.kingcinema.app

data class KcDownloadNotificationView(
    val title: String,
    val body: String,
    val percent: Int,
    val indeterminate: Boolean,
)

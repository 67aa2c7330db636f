/*
 * Display data for one download in the notification; paused defaults to false.
 */
package com.galrafen.kingcinema.app

data class KcDownloadNotificationEntry(
    val id: String,
    val title: String,
    val subtitle: String,
    val quality: String,
    val server: String,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val speedBytesPerSecond: Long,
    val paused: Boolean = false,
)

/*
 * Outcome of an MP4 remux: success flag, optional output file, byte sizes and reason.
 */
package com.galrafen.kingcinema.app

import java.io.File

data class KcDownloadMp4RemuxResult(
    val succeeded: Boolean,
    val outputFile: File?,
    val sourceBytes: Long,
    val outputBytes: Long,
    val reason: String,
)

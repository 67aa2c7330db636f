/*
 * Checks free storage for downloads and recognizes out-of-space errors. `requireSpace` asks
 * `availableBytes` for free space and throws an IOException carrying the `failure` marker when a
 * request would eat into a 16 MiB reserve. `isFull` detects that same marker, so errors from
 * `requireSpace` and from the filesystem are classified alike.
 */
package com.galrafen.kingcinema.app

import android.database.sqlite.SQLiteFullException
import android.os.StatFs
import android.system.ErrnoException
import android.system.OsConstants
import java.io.File
import java.io.IOException

internal object KcDownloadStorage {
    const val failure = "insufficient_storage"

    private const val reserveBytes = 16L * 1024L * 1024L

    fun availableBytes(path: File): Long? {
        // Walks up the parent directories because the target file may not exist yet. Returns null
        // if no ancestor is a directory or if StatFs throws.
        val mountReference = generateSequence(path.absoluteFile) { current ->
            current.parentFile
        }.firstOrNull { it.isDirectory } ?: return null
        return runCatching { StatFs(mountReference.path).availableBytes }.getOrNull()
    }

    /**
     * Inspect the cause chain directly so wrapped filesystem errors are handled
     * the same as top-level ones.
     */
    fun isFull(error: Throwable): Boolean = generateSequence(error) { it.cause }
        .take(8)
        .any { candidate ->
            if (candidate is SQLiteFullException) return@any true
            // Only the first eight links of the cause chain are examined, which also bounds a
            // cause chain that loops back on itself.
            if (candidate is ErrnoException &&
                candidate.errno in setOf(OsConstants.ENOSPC, OsConstants.EDQUOT)
            ) {
                return@any true
            }
            val message = candidate.message.orEmpty().lowercase()
            failure in message ||
                "enospc" in message ||
                "edquot" in message ||
                "no space left" in message ||
                "disk quota exceeded" in message ||
                "not enough space" in message
        }

    @Throws(IOException::class)
    fun requireSpace(path: File, bytes: Long = 1L) {
        // When free space cannot be determined, the check is skipped rather than failing.
        val available = availableBytes(path) ?: return
        // For example, with 20 MiB available, any request over 4 MiB throws. Below 16 MiB
        // available, even the default of 1 byte throws.
        if (bytes > available - reserveBytes) {
            throw IOException(failure)
        }
    }
}

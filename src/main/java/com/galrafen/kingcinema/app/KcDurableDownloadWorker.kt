/*
 * Runs as a WorkManager coroutine worker that claims up to three durable download records from a
 * ledger, becomes a foreground data-sync job, and transfers the claimed records in parallel on the
 * IO dispatcher. Each record is a JSON object with an id, a generation and a claim token, and
 * every ledger call passes all three. A transfer stops as soon as the ledger no longer reports its
 * claim active. Direct files resume over HTTP ranges with a byte-overlap check, while HLS records
 * go to KcNativeHlsTransfer. A finished part file is inspected, moved to its final path under a
 * two-phase journal and then published, while a shared notification map is kept current
 * throughout.
 */
package com.galrafen.kingcinema.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

class KcDurableDownloadWorker(
  appContext: Context,
  workerParameters: WorkerParameters
) : CoroutineWorker(appContext, workerParameters) {
  /**
   * Result of one transfer attempt. runClaimedTransfer maps Completed to a terminal commit, Retry
   * to the ledger status "retry" and NeedsFlutterRefresh to "needs_flutter_refresh". It reports
   * nothing for Cancelled, because that outcome means the worker was stopped or the claim was
   * lost.
   */
  enum class TransferOutcome {
    Completed,
    Retry,
    NeedsFlutterRefresh,
    Cancelled
  }

  /**
   * Raised by requireDownloadedMedia when inspection rejects a file. The inspection travels with
   * it so that the catch in runClaimedTransfer can record its reason and mark the record
   * "invalid_media" instead of retrying it.
   */
  internal class InvalidDownloadedMediaException(
    val inspection: KcDownloadedMediaInspection
  ) : IllegalStateException(inspection.reason)

  private val ledger = KcDurableDownloadLedger(applicationContext)
  /**
   * Keyed by record id and written from several IO coroutines at once, so it is a concurrent map.
   * Entries are added at claim time and on progress, and removed when a transfer ends.
   * buildNotification renders whatever the map holds.
   */
  private val activeNotifications = ConcurrentHashMap<String, KcDownloadNotificationEntry>()

  override suspend fun doWork(): Result {
    /**
     * At most maxParallelDownloads (3) records are claimed. An empty claim with pending work still
     * left asks WorkManager to run the worker again later.
     */
    val records = ledger.claimNextNative(maxParallelDownloads)
    if (records.isEmpty()) {
      return if (ledger.hasPendingWork()) Result.retry() else Result.success()
    }

    /**
     * Seeding entries before setForeground lets the first foreground notification already list
     * every claimed record with its stored progress and a speed of 0.
     */
    records.forEach { record ->
      notificationEntry(
        record,
        record.optLong("downloadedBytes"),
        record.optLong("totalBytes"),
        0
      )?.let { entry -> activeNotifications[entry.id] = entry }
    }

    try {
      setForeground(createForegroundInfo())
    } catch (exception: RuntimeException) {
      // Coroutine cancellation surfaces as this JVM exception type, so it is rethrown instead of
      // being treated as a refused foreground start.
      if (exception is CancellationException) throw exception
      Log.w(
        "KC_DOWNLOAD_WORK",
        "Native foreground transfer deferred: ${exception.javaClass.simpleName}"
      )
      // Foreground start failed, so every claim is released back to "retry" with its stored byte
      // counts. Otherwise the records would stay claimed by a worker that never transfers them.
      records.forEach { record ->
        val id = record.optString("id")
        val generation = record.optString("generation")
        val token = record.optString("claimToken")
        ledger.finishNative(
          id,
          generation,
          token,
          "retry",
          record.optLong("downloadedBytes"),
          record.optLong("totalBytes"),
          "foreground execution deferred by Android"
        )
      }
      return Result.retry()
    }

    /**
     * coroutineScope waits for every async transfer before returning. runClaimedTransfer catches
     * its own failures and writes each record's outcome to the ledger.
     */
    coroutineScope {
      records.map { record ->
        async(Dispatchers.IO) { runClaimedTransfer(record) }
      }.awaitAll()
    }

    /**
     * Another run is requested while the ledger still holds work, for example records beyond the
     * three claimed here.
     */
    return if (ledger.hasPendingWork()) Result.retry() else Result.success()
  }

  private fun runClaimedTransfer(record: JSONObject) {
    val id = record.optString("id")
    val generation = record.optString("generation")
    val token = record.optString("claimToken")
    val partFile = File(record.optString("partPath"))
    val finalFile = File(record.optString("filePath"))

    // A record missing any key field cannot be resumed or committed, so it is finished as "failed"
    // with zero byte counts.
    if (
      id.isBlank() || generation.isBlank() || token.isBlank() ||
      partFile.path.isBlank() || finalFile.path.isBlank()
    ) {
      ledger.finishNative(id, generation, token, "failed", 0, 0, "invalid durable download record")
      return
    }

    try {
      // A journal marker next to the final path shows that an earlier run reached the commit
      // phase. Recovery is attempted before any new download so that a finished artifact is not
      // fetched again.
      if (
        File("${finalFile.path}.kccomplete.json").exists() &&
        (finalFile.exists() || partFile.exists())
      ) {
        // Uses the larger of the two sizes because the artifact may sit in either file, depending
        // on where the earlier run stopped. A missing file counts as 0.
        val durableSize = maxOf(if (finalFile.exists()) finalFile.length() else 0L, if (partFile.exists()) partFile.length() else 0L)
        val committed = ledger.commitNativeTerminal(id, generation, token, durableSize, durableSize) {
          recoverExistingTerminal(record, partFile, finalFile)
        }
        if (committed) {
          publishCompletedVideo(record, finalFile, id)
          return
        }
        // Recovery did not commit. If the claim is still held, the code falls through and
        // downloads again; if it is gone, another owner has the record, so nothing more is done.
        if (!ledger.nativeClaimActive(id, generation, token)) return
      }
      partFile.parentFile?.mkdirs()
      finalFile.parentFile?.mkdirs()
      when (transfer(record, partFile)) {
        TransferOutcome.Completed -> {
          // Inspection runs before the commit. A rejected file throws
          // InvalidDownloadedMediaException and never reaches the final path. An accepted one
          // rewrites item.quality from the real frame size.
          applyVerifiedDownloadQuality(
            record,
            requireDownloadedMedia(record, partFile)
          )
          val terminalSize = partFile.length()
          // The block moves the part file into place and writes the committed journal. Publishing
          // happens only when the ledger reports the commit.
          val committed =
            ledger.commitNativeTerminal(id, generation, token, terminalSize, terminalSize) {
              prepareAndCommitTerminal(record, partFile, finalFile, terminalSize)
              terminalSize
            }
          if (committed) publishCompletedVideo(record, finalFile, id)
        }
        TransferOutcome.Retry -> {
          // The part file is kept, and its current length becomes the resume point for the next
          // run.
          ledger.finishNative(
            id,
            generation,
            token,
            "retry",
            partFile.length(),
            record.optLong("totalBytes"),
            "network interrupted; safe partial retained"
          )
        }
        TransferOutcome.NeedsFlutterRefresh -> {
          ledger.finishNative(
            id,
            generation,
            token,
            "needs_flutter_refresh",
            partFile.length(),
            record.optLong("totalBytes"),
            "provider URL or representation must be refreshed in app"
          )
        }
        // Nothing is reported here. The claim was lost, or the worker was stopped and the ledger
        // still holds the last progress written during the transfer.
        TransferOutcome.Cancelled -> Unit
      }
    } catch (exception: InvalidDownloadedMediaException) {
      // The check comes first so that a worker which lost its claim does not overwrite a newer
      // owner's state.
      if (ledger.nativeClaimActive(id, generation, token)) {
        val persistedBytes = maxOf(if (partFile.exists()) partFile.length() else 0L, if (finalFile.exists()) finalFile.length() else 0L)
        // The quarantined size is at least the expected total. For example, totalBytes 0 with a
        // 2,000,000-byte part file records 2,000,000 for both counts.
        val quarantinedBytes = maxOf(record.optLong("totalBytes"), persistedBytes)
        ledger.finishNative(
          id,
          generation,
          token,
          "invalid_media",
          persistedBytes,
          quarantinedBytes,
          exception.inspection.reason.ifBlank { "invalid_media" }
        )
      }
    } catch (exception: Throwable) {
      if (ledger.nativeClaimActive(id, generation, token)) {
        // A storage-full failure pauses the record instead of retrying it, since retrying cannot
        // succeed until space is freed. Any other error becomes "retry" carrying its message, or
        // its class name when it has no message.
        val insufficientStorage = KcDownloadStorage.isFull(exception)
        ledger.finishNative(
          id,
          generation,
          token,
          if (insufficientStorage) "paused" else "retry",
          if (partFile.exists()) partFile.length() else 0,
          record.optLong("totalBytes"),
          if (insufficientStorage) {
            "insufficient_storage"
          } else {
            exception.message ?: exception.javaClass.simpleName
          }
        )
      }
    } finally {
      // Runs on every path, including early returns, so a finished or failed record leaves the
      // shared notification.
      activeNotifications.remove(id)
      updateForegroundNotification()
    }
  }

  private fun transfer(record: JSONObject, partFile: File): TransferOutcome {
    // HLS records take a separate segment-based path, and the range logic below applies only to
    // single-file URLs.
    if (record.optBoolean("isHls", false)) return transferHls(record, partFile)

    val id = record.optString("id")
    val generation = record.optString("generation")
    val token = record.optString("claimToken")
    val url = record.optString("directUrl")
    // Only absolute http or https URLs are fetched. Anything else, including an empty directUrl,
    // needs a new URL from the app.
    if (!url.startsWith("https://") && !url.startsWith("http://")) {
      return TransferOutcome.NeedsFlutterRefresh
    }

    var downloaded = if (partFile.exists()) partFile.length() else 0L
    var expectedTotal = record.optLong("totalBytes")
    // A part file that already has the full expected size skips the network and is accepted only
    // if its samples do not look like a text error page.
    if (expectedTotal > 0L && downloaded == expectedTotal) {
      return if (validateCandidate(partFile)) TransferOutcome.Completed else TransferOutcome.NeedsFlutterRefresh
    }
    // A part file larger than the expected total means the stored total cannot be trusted, so 0
    // marks the total as unknown.
    if (expectedTotal > 0L && downloaded > expectedTotal) {
      expectedTotal = 0
    }
    // The request restarts up to overlapBytes before the end of the part file, and those bytes
    // must come back unchanged. For example, 200,000 bytes on disk gives tailOffset 134,464 and a
    // 65,536-byte tail; a 30,000-byte file gives offset 0 and a 30,000-byte tail.
    val tailOffset = (downloaded - overlapBytes).coerceAtLeast(0)
    val tailLength = (downloaded - tailOffset).toInt()
    // Stored validators count only when the partial bytes came from this same URL. Last-Modified
    // is used only when no strong ETag is stored.
    val partialSource = record.optString("partialSourceUrl") == url
    val storedEntityTag = if (partialSource) strongEntityTag(record.optString("entityTag")) else ""
    val storedLastModified = if (partialSource && storedEntityTag.isBlank()) {
      record.optString("lastModified")
    } else ""
    val tail = if (tailLength > 0) {
      RandomAccessFile(partFile, "r").use { source ->
        source.seek(tailOffset)
        ByteArray(tailLength).also(source::readFully)
      }
    } else ByteArray(0)

    val connection = URL(url).openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = true
    connection.connectTimeout = 30_000
    connection.readTimeout = 75_000
    connection.requestMethod = "GET"
    // Identity encoding keeps byte offsets in Range and Content-Range aligned with the bytes
    // written to disk.
    connection.setRequestProperty("Accept-Encoding", "identity")
    record.optJSONObject("headers")?.let { headers ->
      for (key in headers.keys()) connection.setRequestProperty(key, headers.optString(key))
    }
    val resuming = downloaded > 0
    // Under HTTP If-Range, a server whose validator no longer matches sends the whole entity with
    // status 200. That case is caught below as a refresh instead of being appended.
    if (resuming) {
      connection.setRequestProperty("Range", "bytes=$tailOffset-")
      (storedEntityTag.ifBlank { storedLastModified })
        .takeIf(String::isNotBlank)
        ?.let { connection.setRequestProperty("If-Range", it) }
    }

    return try {
      // A false result means the claim is no longer active, so the request is abandoned before it
      // is sent.
      if (!ledger.updateNativeProgress(
          id,
          generation,
          token,
          downloaded,
          expectedTotal,
          record.optString("partialSourceUrl"),
          record.optString("entityTag"),
          record.optString("lastModified")
        )
      ) return TransferOutcome.Cancelled
      val response = connection.responseCode
      if (response == 416) {
        val contentRange = connection.getHeaderField("Content-Range").orEmpty().trim()
        val exactTotal = unsatisfiedRangePattern.matchEntire(contentRange)
          ?.groupValues?.get(1)?.toLong()
          ?: return TransferOutcome.NeedsFlutterRefresh
        return if (downloaded == exactTotal && validateCandidate(partFile)) {
          record.put("totalBytes", exactTotal)
          TransferOutcome.Completed
        } else TransferOutcome.NeedsFlutterRefresh
      }
      // These statuses mean the URL or its authorization has expired or gone. Any other non-2xx
      // reply, such as a 5xx, is treated as transient.
      if (response in listOf(401, 403, 404, 410)) return TransferOutcome.NeedsFlutterRefresh
      if (response !in 200..299) return TransferOutcome.Retry

      val contentType = connection.contentType.orEmpty()
      // A text, JSON or XML body in a media download is an error page, so it is never written to
      // disk.
      if (isTextualErrorContentType(contentType)) {
        return TransferOutcome.NeedsFlutterRefresh
      }
      // A 200 reply to a range request starts at byte 0. Appending it at the resume offset would
      // corrupt the file.
      if (resuming && response == 200) return TransferOutcome.NeedsFlutterRefresh
      val rangeStart: Long
      val rangeEnd: Long
      val total: Long
      if (response == 206) {
        val contentRange = connection.getHeaderField("Content-Range").orEmpty().trim()
        // The pattern accepts "bytes 134464-999999/1000000". A total of "*" fails toLongOrNull and
        // needs a refresh, because completion cannot then be checked.
        val parsed = contentRangePattern.matchEntire(contentRange)
          ?: return TransferOutcome.NeedsFlutterRefresh
        rangeStart = parsed.groupValues[1].toLong()
        rangeEnd = parsed.groupValues[2].toLong()
        total = parsed.groupValues[3].toLongOrNull()
          ?: return TransferOutcome.NeedsFlutterRefresh
        // The server must begin exactly at the requested overlap offset, or the tail comparison
        // would be misaligned.
        if (rangeStart != tailOffset || rangeEnd < rangeStart) {
          return TransferOutcome.NeedsFlutterRefresh
        }
        val advertisedLength = connection.contentLengthLong
        // A Content-Length that disagrees with the range span means the reply is not the requested
        // slice. For example, bytes 100-199 must have a length of 100.
        if (advertisedLength > 0 && advertisedLength != rangeEnd - rangeStart + 1) {
          return TransferOutcome.NeedsFlutterRefresh
        }
      } else {
        // A 200 reply with no Content-Length keeps the stored total, which may be 0 (unknown).
        total = connection.contentLengthLong.takeIf { it > 0L } ?: expectedTotal
      }
      val entityTag = strongEntityTag(connection.getHeaderField("ETag").orEmpty())
      // A strong ETag that differs from the stored one means the file changed on the server since
      // the partial was written.
      if (response == 206 && storedEntityTag.isNotBlank() && entityTag.isNotBlank() && storedEntityTag != entityTag) {
        return TransferOutcome.NeedsFlutterRefresh
      }
      val lastModified = connection.getHeaderField("Last-Modified").orEmpty().trim()
      if (
        response == 206 && storedEntityTag.isBlank() && storedLastModified.isNotBlank() &&
        lastModified.isNotBlank() && storedLastModified != lastModified
      ) {
        return TransferOutcome.NeedsFlutterRefresh
      }
      record.put("totalBytes", total)
      // At least one byte is requested so that an unknown or overshot total still triggers the
      // space check.
      KcDownloadStorage.requireSpace(partFile, (total - downloaded).coerceAtLeast(1))

      RandomAccessFile(partFile, "rw").use { destination ->
        if (!resuming) destination.setLength(0)
        // Writing starts at the current end of the file. The overlap bytes are compared, not
        // rewritten, so only new data is appended.
        destination.seek(downloaded)
        connection.inputStream.use { input ->
          val buffer = ByteArray(128 * 1024)
          var tailMatched = 0
          var sinceSync = 0L
          var windowStartedAt = System.currentTimeMillis()
          var windowStartBytes = downloaded
          while (true) {
            // Checked before each blocking read. The file is synced before returning so that the
            // progress already on disk survives.
            if (isStopped || !ledger.nativeClaimActive(id, generation, token)) {
              destination.fd.sync()
              return TransferOutcome.Cancelled
            }
            val read = input.read(buffer)
            if (read < 0) break
            if (read == 0) continue
            // Recheck after the blocking read returns so bytes that arrive after
            // a stop or a lost claim are not written.
            if (isStopped || !ledger.nativeClaimActive(id, generation, token)) {
              destination.fd.sync()
              return TransferOutcome.Cancelled
            }
            var start = 0
            // The first tail.size bytes of the body must equal the last bytes on disk. A 128 KiB
            // read against a 65,536-byte tail compares 65,536 bytes and writes the remaining
            // 65,536, and a mismatch means different content.
            if (tailMatched < tail.size) {
              val comparable = minOf(read, tail.size - tailMatched)
              for (index in 0 until comparable) {
                if (buffer[index] != tail[tailMatched + index]) {
                  destination.fd.sync()
                  return TransferOutcome.NeedsFlutterRefresh
                }
              }
              tailMatched += comparable
              start = comparable
            }
            if (start < read) {
              destination.write(buffer, start, read - start)
              downloaded += read - start
              sinceSync += read - start
            }

            val now = System.currentTimeMillis()
            // Sync every 4 MiB written and recheck free space while more bytes
            // are still expected.
            if (sinceSync >= 4L * 1024L * 1024L) {
              destination.fd.sync()
              // With an unknown total (0), the space check repeats on every sync. Once the
              // expected total is reached it is skipped.
              if (total <= 0L || downloaded < total) {
                KcDownloadStorage.requireSpace(partFile)
              }
              sinceSync = 0
            }
            // Progress is written and shown at most about once a second. Speed is the bytes in
            // this window per elapsed millisecond, scaled to seconds; for example 3,000,000 bytes
            // over 1,500 ms gives 2,000,000 B/s.
            if (now - windowStartedAt >= 1_000) {
              if (!ledger.updateNativeProgress(
                  id,
                  generation,
                  token,
                  downloaded,
                  total,
                  url,
                  entityTag,
                  lastModified
                )
              ) {
                destination.fd.sync()
                return TransferOutcome.Cancelled
              }
              val elapsed = (now - windowStartedAt).coerceAtLeast(1L)
              val windowBytes = (downloaded - windowStartBytes).coerceAtLeast(0L)
              updateProgressNotification(record, downloaded, total, windowBytes * 1_000L / elapsed)
              windowStartedAt = now
              windowStartBytes = downloaded
            }
          }
          // The body ended before the whole overlap arrived, so nothing new was written past the
          // old end, and the attempt is retried.
          if (tailMatched != tail.size) {
            destination.fd.sync()
            return TransferOutcome.Retry
          }
          destination.fd.sync()
        }
      }

      val committedSize = partFile.length()
      // A short or oversized file against a known total is retried, keeping the partial.
      if (total > 0L && committedSize != total) return TransferOutcome.Retry
      if (!validateCandidate(partFile)) return TransferOutcome.NeedsFlutterRefresh
      // The record is updated in memory too, because prepareAndCommitTerminal writes the journal
      // from these fields.
      record.put("downloadedBytes", committedSize)
      record.put("totalBytes", total.takeIf { it > 0L } ?: committedSize)
      record.put("partialSourceUrl", url)
      if (entityTag.isNotBlank()) record.put("entityTag", entityTag)
      if (lastModified.isNotBlank()) record.put("lastModified", lastModified)
      // Record the complete size before the caller moves the part file.
      if (!ledger.updateNativeProgress(
          id,
          generation,
          token,
          committedSize,
          total.takeIf { it > 0L } ?: committedSize,
          url,
          entityTag,
          lastModified
        )
      ) return TransferOutcome.Cancelled
      TransferOutcome.Completed
    } finally {
      connection.disconnect()
    }
  }

  private fun transferHls(record: JSONObject, partFile: File): TransferOutcome {
    val id = record.optString("id")
    val generation = record.optString("generation")
    val token = record.optString("claimToken")
    val url = record.optString("directUrl")
    val finalPath = record.optString("filePath")
    // HLS also needs the final path, because the resume state lives in a sibling file named after
    // it.
    if ((!url.startsWith("https://") && !url.startsWith("http://")) || finalPath.isBlank()) {
      return TransferOutcome.NeedsFlutterRefresh
    }
    val headers = buildMap {
      record.optJSONObject("headers")?.let { stored ->
        for (key in stored.keys()) put(key, stored.optString(key))
      }
    }
    val item = record.optJSONObject("item") ?: JSONObject()
    val outcome = KcNativeHlsTransfer(
      directUrl = url,
      partFile = partFile,
      checkpointFile = File("$finalPath.hls.resume.json"),
      requestedQuality = item.optString("quality"),
      headers = headers,
      isCancelled = { isStopped || !ledger.nativeClaimActive(id, generation, token) },
      onProgress = { downloaded, reported, speed ->
        record.put("downloadedBytes", downloaded)
        val estimate = maxOf(reported, downloaded, 0L)
        record.put("totalBytes", estimate)
        ledger.updateNativeProgress(
          id,
          generation,
          token,
          downloaded,
          estimate,
          record.optString("partialSourceUrl"),
          record.optString("entityTag"),
          record.optString("lastModified")
        )
        updateProgressNotification(record, downloaded, estimate, speed)
      }
    ).run()
    return when (outcome) {
      KcNativeHlsOutcome.Completed -> {
        // For HLS the assembled file's length is the only reliable size, so both counts take it.
        val bytes = partFile.length()
        record.put("downloadedBytes", bytes)
        record.put("totalBytes", bytes)
        TransferOutcome.Completed
      }
      KcNativeHlsOutcome.Retry -> TransferOutcome.Retry
      KcNativeHlsOutcome.NeedsFlutterRefresh -> TransferOutcome.NeedsFlutterRefresh
      KcNativeHlsOutcome.Cancelled -> TransferOutcome.Cancelled
    }
  }

  private fun prepareAndCommitTerminal(
    record: JSONObject,
    partFile: File,
    finalFile: File,
    totalBytes: Long
  ) {
    // Checks the size and content samples before anything is moved. Throwing here leaves the part
    // file and ledger claim to the generic catch in runClaimedTransfer.
    if (totalBytes < minimumValidBytes || !validateCandidate(partFile)) {
      throw IllegalStateException("Native terminal candidate is invalid")
    }
    val fingerprint = artifactFingerprint(partFile)
    // The prepared journal records the part file's size and fingerprint before the old final file
    // is deleted. After a crash at any later step, recoverExistingTerminal can then find and
    // verify the artifact in either location.
    writeTerminalJournal(record, totalBytes, fingerprint, "prepared")
    if (finalFile.exists() && !finalFile.delete()) {
      throw IllegalStateException("Unable to replace stale final download")
    }
    // If rename fails, for example across file systems, the data is copied and synced, and the
    // part file is removed only after the copy is written.
    if (!partFile.renameTo(finalFile)) {
      partFile.inputStream().use { source ->
        finalFile.outputStream().use { destination ->
          source.copyTo(destination, DEFAULT_BUFFER_SIZE)
          destination.fd.sync()
        }
      }
      if (!partFile.delete()) throw IllegalStateException("Unable to remove copied partial download")
    }
    // The moved file must keep the exact size, pass validation and match the fingerprint taken
    // before the move. Only then is the journal advanced to committed.
    if (finalFile.length() != totalBytes || !validateCandidate(finalFile) || artifactFingerprint(finalFile) != fingerprint) {
      throw IllegalStateException("Final native download failed validation")
    }
    writeTerminalJournal(record, totalBytes, fingerprint, "committed")
  }

  /**
   * Returns the recovered byte count for the ledger commit, or null whenever the journal or the
   * files cannot be matched to this record. On null, runClaimedTransfer falls back to a fresh
   * transfer.
   */
  private fun recoverExistingTerminal(
    record: JSONObject,
    partFile: File,
    finalFile: File
  ): Long? {
    val marker = File("${finalFile.path}.kccomplete.json")
    if (!marker.exists()) return null
    val journal = try {
      JSONObject(marker.readText(Charsets.UTF_8))
    } catch (_: Throwable) {
      return null
    }
    val version = journal.optInt("version")
    val phase = journal.optString("phase")
    // A version 1 journal is accepted only in the committed phase, and a version 2 journal must
    // carry the same generation. The isHls defaults differ, so a journal without isHls matches
    // only a record whose isHls is true.
    if (
      journal.optString("id") != record.optString("id") ||
      journal.optString("filePath") != finalFile.path ||
      journal.optBoolean("isHls", true) != record.optBoolean("isHls", false) ||
      phase !in listOf("prepared", "committed") ||
      (version == 1 && phase == "prepared") ||
      version !in listOf(1, 2) ||
      (version == 2 && journal.optString("generation") != record.optString("generation"))
    ) {
      return null
    }
    val expectedBytes = journal.optLong("expectedBytes")
    val expectedFingerprint = journal.optString("artifactFingerprint")
    if (expectedBytes < minimumValidBytes || (version == 2 && expectedFingerprint.isBlank())) {
      return null
    }
    // Version 1 journals carry no usable fingerprint, so only the final file
    // is accepted for them; version 2 candidates must match the recorded one.
    val candidate =
      (if (version == 1) listOf(finalFile) else listOf(finalFile, partFile)).firstOrNull {
        it.exists() && it.length() == expectedBytes && validateCandidate(it) &&
          (
            version == 1 ||
              artifactFingerprint(it) == expectedFingerprint
            )
      }
      ?: return null

    // Verify the media and record its real quality before committing it.
    applyVerifiedDownloadQuality(
      record,
      requireDownloadedMedia(record, candidate)
    )
    // A version 1 journal has no fingerprint, so one is computed from the accepted final file. The
    // rewrite below then stores it in a version 2 journal.
    val replacementFingerprint =
      if (version == 1) artifactFingerprint(candidate) else expectedFingerprint
    // A version 2 prepared journal may point to a part file that was never moved. It is moved here
    // the same way prepareAndCommitTerminal moves it.
    if (candidate.path != finalFile.path) {
      if (finalFile.exists() && !finalFile.delete()) return null
      if (!candidate.renameTo(finalFile)) {
        candidate.inputStream().use { source ->
          finalFile.outputStream().use { destination ->
            source.copyTo(destination, DEFAULT_BUFFER_SIZE)
            destination.fd.sync()
          }
        }
        if (!candidate.delete()) return null
      }
    }
    // Whatever file ends up at the final path is checked again against the expected size and
    // fingerprint before the journal is rewritten.
    if (
      !finalFile.exists() ||
      finalFile.length() != expectedBytes ||
      !validateCandidate(finalFile) ||
      artifactFingerprint(finalFile) != replacementFingerprint
    ) {
      return null
    }
    writeTerminalJournal(record, expectedBytes, replacementFingerprint, "committed")
    return expectedBytes
  }

  /**
   * Whether audio is required depends only on the item's content type. An empty type goes through
   * the same check.
   */
  private fun requiresAudio(record: JSONObject): Boolean =
    KcDownloadedMediaInspector.contentTypeRequiresAudio(contentTypeFor(record))

  private fun requireDownloadedMedia(
    record: JSONObject,
    file: File
  ): KcDownloadedMediaInspection {
    val inspection = KcDownloadedMediaInspector.inspect(file, requiresAudio(record))
    if (!inspection.acceptable) {
      throw InvalidDownloadedMediaException(inspection)
    }
    return inspection
  }

  private fun applyVerifiedDownloadQuality(
    record: JSONObject,
    inspection: KcDownloadedMediaInspection
  ) {
    // A missing dimension leaves the stored quality unchanged.
    val width = inspection.videoWidth
    val height = inspection.videoHeight
    if (width <= 0 || height <= 0) return
    // Using both edges handles portrait video: 720x1280 has a larger edge of 1280 and gives 720p,
    // and 1920x800 gives 1080p. Below the 240p cut, the smaller edge is used directly, so 400x300
    // gives "300p".
    val larger = maxOf(width, height)
    val smaller = minOf(width, height)
    val quality = when {
      larger >= 3840 || smaller >= 2160 -> "2160p"
      larger >= 2560 || smaller >= 1440 -> "1440p"
      larger >= 1920 || smaller >= 1080 -> "1080p"
      larger >= 1280 || smaller >= 720 -> "720p"
      larger >= 854 || smaller >= 480 -> "480p"
      larger >= 640 || smaller >= 360 -> "360p"
      larger >= 426 || smaller >= 240 -> "240p"
      else -> "${smaller}p"
    }
    record.optJSONObject("item")?.put("quality", quality)
  }

  private fun writeTerminalJournal(
    record: JSONObject,
    totalBytes: Long,
    artifactFingerprint: String,
    phase: String
  ) {
    val filePath = record.optString("filePath")
    val marker = File("$filePath.kccomplete.json")
    val temporary = File("${marker.path}.tmp")
    // The journal embeds a copy of the item already marked as finished, with full progress, byte
    // counts equal to the committed size and no error. The live record's item is not modified.
    val updated = JSONObject(record.optJSONObject("item")?.toString() ?: "{}").apply {
      put("status", 3)
      put("progress", 1.0)
      put("downloadedBytes", totalBytes)
      put("totalBytes", totalBytes)
      put("partialSourceUrl", record.optString("partialSourceUrl"))
      put("entityTag", record.optString("entityTag"))
      put("lastModified", record.optString("lastModified"))
      put("errorMessage", "")
      put("autoResume", false)
    }
    val journal = JSONObject()
      .put("version", 2)
      .put("phase", phase)
      .put("id", record.optString("id"))
      .put("generation", record.optString("generation"))
      .put("filePath", filePath)
      .put("expectedBytes", totalBytes)
      .put("artifactFingerprint", artifactFingerprint)
      .put("isHls", record.optBoolean("isHls", false))
      .put("item", updated)
      .put("writtenAt", Instant.now().toString())
    // The journal is written to a temporary file and synced, then renamed, so a reader never sees
    // a half-written marker.
    FileOutputStream(temporary).use { output ->
      output.write(journal.toString().toByteArray(Charsets.UTF_8))
      output.fd.sync()
    }
    // Some file systems refuse a rename over an existing file, so the old marker is deleted and
    // the rename is tried again once.
    if (!temporary.renameTo(marker)) {
      if (marker.exists() && !marker.delete()) {
        throw IllegalStateException("Unable to replace terminal journal")
      }
      if (!temporary.renameTo(marker)) {
        throw IllegalStateException("Unable to commit terminal journal")
      }
    }
  }

  private fun publishCompletedVideo(record: JSONObject, file: File, downloadId: String) {
    try {
      // Called only after a ledger commit, so the file is already at its final path.
      // destinationTreeUri may be empty.
      KcDownloadMediaStore.publish(
        applicationContext,
        file.path,
        downloadId,
        contentTypeFor(record),
        requiresAudio(record),
        record.optJSONObject("item")?.optString("destinationTreeUri").orEmpty()
      )
    } catch (_: Throwable) {
      // A failed publish does not undo the committed download.
    }
  }

  private fun contentTypeFor(record: JSONObject): String =
    record.optJSONObject("item")?.optString("contentType").orEmpty()

  private fun createForegroundInfo(): ForegroundInfo {
    // The channel is created with low importance and no badge or vibration on Android O and later,
    // where channels exist. Creating it again on later runs is harmless.
    val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(
        NotificationChannel(
          notificationChannelId,
          "King Cinema downloads",
          NotificationManager.IMPORTANCE_LOW
        ).apply {
          setShowBadge(false)
          enableVibration(false)
        }
      )
    }
    val notification = buildNotification()
    // The data-sync foreground type is passed only on Android Q and later, where this
    // ForegroundInfo constructor accepts a type.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ForegroundInfo(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      ForegroundInfo(notificationId, notification)
    }
  }

  private fun buildNotification(): Notification {
    // The content summarizes every active entry, but the action buttons apply only to whichever
    // entry the map yields first.
    val notification = KcDownloadProgressNotification.render(activeNotifications.values)
    val builder = KcDownloadProgressNotification.ongoingBuilder(
      applicationContext,
      notificationChannelId,
      notification,
      notificationId
    )
    val entry = activeNotifications.values.firstOrNull()
    val entryId = entry?.id?.trim().orEmpty()
    if (entryId.isNotEmpty()) {
      // The first action toggles between a resume intent and a pause intent depending on the
      // entry's paused flag, and the second always cancels that same id.
      val paused = entry?.paused == true
      builder.addAction(
        0,
        if (paused) "استكمال" else "إيقاف",
        if (paused) {
          KcDownloadNotificationActions.resumeIntent(applicationContext, entryId)
        } else {
          KcDownloadNotificationActions.pauseIntent(applicationContext, entryId)
        }
      )
      builder.addAction(
        0,
        "إلغاء",
        KcDownloadNotificationActions.cancelIntent(applicationContext, entryId)
      )
    }
    return builder.build()
  }

  private fun updateForegroundNotification() {
    // When the last entry is removed, the notification is not re-posted, so it keeps its last
    // content.
    if (activeNotifications.isEmpty()) return
    val manager =
      applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.notify(notificationId, buildNotification())
  }

  private fun updateProgressNotification(
    record: JSONObject,
    downloadedBytes: Long,
    totalBytes: Long,
    speedBytesPerSecond: Long
  ) {
    notificationEntry(record, downloadedBytes, totalBytes, speedBytesPerSecond)?.let {
      activeNotifications[it.id] = it
    }
    updateForegroundNotification()
  }

  private fun notificationEntry(
    record: JSONObject,
    downloadedBytes: Long,
    totalBytes: Long,
    speedBytesPerSecond: Long
  ): KcDownloadNotificationEntry? {
    val id = record.optString("id").trim()
    // Records without an id produce no entry, so they never appear in the notification.
    if (id.isEmpty()) return null
    val item = record.optJSONObject("item") ?: JSONObject()
    return KcDownloadNotificationEntry(
      id = id,
      title = item.optString("title"),
      subtitle = item.optString("subtitle"),
      quality = item.optString("quality"),
      server = item.optString("sourceServerName"),
      downloadedBytes = downloadedBytes,
      totalBytes = totalBytes,
      speedBytesPerSecond = speedBytesPerSecond
    )
  }

  /**
   * Fingerprints only the first and last 64 KiB plus the size, so very large files are never read
   * in full. A 30,000-byte file has a 30,000-byte slice, and its head and tail samples are the
   * same bytes.
   */
  private fun artifactFingerprint(file: File): String {
    val size = file.length()
    val slice = minOf(65_536L, size).toInt()
    val digest = MessageDigest.getInstance("SHA-256")
    // Domain and byte count prevent two files that differ only by length or
    // slice boundaries from sharing the same set of sampled bytes.
    digest.update("kc-download-fingerprint-v1\n$size\n".toByteArray(Charsets.UTF_8))
    RandomAccessFile(file, "r").use { source ->
      val head = ByteArray(slice)
      source.readFully(head)
      digest.update(head)
      source.seek((size - slice).coerceAtLeast(0))
      val tail = ByteArray(slice)
      source.readFully(tail)
      digest.update(tail)
    }
    // Each byte is masked to 0-255 so that negative bytes format as two hex digits.
    val hex = digest.digest().joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    return "sha256-head-tail-v1:$hex"
  }

  private fun validateCandidate(file: File): Boolean {
    // Files under minimumValidBytes (10,240) are rejected without reading them.
    if (!file.exists() || file.length() < minimumValidBytes) return false
    val sampleLength = minOf(65_536L, file.length()).toInt()
    val (head, tail) = RandomAccessFile(file, "r").use { source ->
      val head = ByteArray(sampleLength).also(source::readFully)
      source.seek((file.length() - sampleLength.toLong()).coerceAtLeast(0))
      val tail = ByteArray(sampleLength).also(source::readFully)
      head to tail
    }
    return !looksLikeTextError(head, tail)
  }

  private fun isTextualErrorContentType(contentType: String): Boolean {
    val mediaType = contentType.substringBefore(';').trim().lowercase(Locale.ROOT)
    return mediaType.startsWith("text/") ||
      mediaType == "application/json" ||
      mediaType == "application/problem+json" ||
      mediaType == "application/xml" ||
      mediaType == "application/xhtml+xml" ||
      mediaType.endsWith("+json") ||
      mediaType.endsWith("+xml")
  }

  private fun looksLikeTextError(head: ByteArray, tail: ByteArray): Boolean {
    // ISO-8859-1 maps each byte to one character, so binary data decodes without errors and keeps
    // positions.
    val headText = String(head, Charsets.ISO_8859_1).lowercase(Locale.ROOT)
    val tailText = String(tail, Charsets.ISO_8859_1).lowercase(Locale.ROOT)
    val combined = "$headText\n$tailText"
    if (
      listOf("<html", "</html", "<!doctype", "<head", "<script", "<body", "<?xml")
        .any(combined::contains)
    ) {
      return true
    }

    // A body starting with JSON or an XML prolog, after nulls, BOM and whitespace, is treated as
    // an error payload.
    val normalized = headText.trimStart('\u0000', '\uFEFF', ' ', '\t', '\r', '\n')
    if (
      normalized.startsWith("{") ||
      normalized.startsWith("[") ||
      normalized.startsWith("<?xml")
    ) {
      return true
    }

    val all = head + tail
    if (all.isEmpty()) return true
    val printableOrCommonControl = all.count { byte ->
      val value = byte.toInt() and 0xff
      value == 9 || value == 10 || value == 13 || value in 32..126
    }
    val printableRatio = printableOrCommonControl.toDouble() / all.size
    // Media data is mostly non-printable. Two 65,536-byte samples count as text when at least
    // 127,140 of the 131,072 bytes are printable ASCII, tab, LF or CR.
    return printableRatio >= 0.97
  }

  private fun strongEntityTag(value: String): String {
    val tag = value.trim()
    // Weak validators ("W/...") are dropped, since HTTP If-Range and byte-exact resume need a
    // strong ETag. A blank result makes transfer fall back to Last-Modified.
    return if (tag.isNotEmpty() && !tag.startsWith("W/", ignoreCase = true)) tag else ""
  }

  companion object {
    private const val minimumValidBytes = 10_240L
    /**
     * The overlap equals the 64 KiB sample size used by validation and fingerprints. Changing it
     * alters how many resumed bytes are compared and how far back the Range request starts.
     */
    private const val overlapBytes = 65_536
    private const val maxParallelDownloads = 3
    private const val notificationChannelId = "kc_durable_downloads_v1"
    private const val notificationId = 81221
    private val contentRangePattern = Regex("""bytes\s+(\d+)-(\d+)/(\d+|\*)""")
    private val unsatisfiedRangePattern = Regex("""bytes\s+\*/(\d+)""")
  }
}

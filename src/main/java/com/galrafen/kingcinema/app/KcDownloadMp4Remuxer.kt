/*
 * Converts a downloaded .ts file into an MP4 beside it with a Media3 Transformer running on its
 * own HandlerThread, while the calling thread blocks on a latch until the export completes, fails
 * or times out. The export is written to a temporary path, synced, checked by
 * KcDownloadedMediaInspector and then renamed to the final path. Every outcome becomes a
 * KcDownloadMp4RemuxResult, and failures carry a reason that starts with gallery_remux_. The
 * finally block cancels any running transformer, stops the thread and removes unpublished files.
 */
package com.galrafen.kingcinema.app

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

@UnstableApi
object KcDownloadMp4Remuxer {
  /**
   * Both suffixes are appended to the full source path, so movie.ts gives movie.ts.kcgallery.mp4
   * and the temporary file movie.ts.kcgallery.mp4.tmp, both in the source's directory.
   */
  private const val readySuffix: String = ".kcgallery.mp4"
  private const val temporarySuffix: String = ".tmp"
  /**
   * The same 10 KiB floor applies to the source before export and to the exported file before it
   * is published.
   */
  private const val minimumVideoBytes: Long = 10L * 1024L
  private const val minimumExportTimeoutSeconds: Long = 2L * 60L
  private const val maximumExportTimeoutSeconds: Long = 30L * 60L

  fun outputFileFor(source: File): File = File(source.path + readySuffix)

  fun temporaryFileFor(source: File): File = File(outputFileFor(source).path + temporarySuffix)

  /**
   * Only the extension is checked, case-insensitively, so clip.TS qualifies and clip.mp4 does not.
   */
  fun requiresRemux(source: File): Boolean = source.extension.equals("ts", ignoreCase = true)

  /**
   * The delete results are ignored, so missing files are not an error.
   */
  fun cleanupUnpublished(source: File) {
    temporaryFileFor(source).delete()
    outputFileFor(source).delete()
  }

  fun remuxForGallery(
    context: Context,
    source: File,
    requireAudio: Boolean,
  ): KcDownloadMp4RemuxResult {
    // This size is reported in every result and is 0 when the source is not a regular file.
    val sourceBytes: Long =
      if (source.isFile) {
        source.length()
      } else {
        0L
      }
    if (!requiresRemux(source)) {
      return failure(sourceBytes, "gallery_remux_not_required")
    }
    if (!source.isFile || sourceBytes < minimumVideoBytes) {
      return failure(sourceBytes, "gallery_remux_invalid_source")
    }

    val output: File = outputFileFor(source)
    val temporary: File = temporaryFileFor(source)
    output.parentFile?.mkdirs()
    // Leftovers from an earlier attempt are removed so that the inspection and the rename see only
    // this run's output.
    cleanupUnpublished(source)
    // These values are shared between the worker's listener and the waiting thread, and each
    // outcome path counts the latch down once.
    val completed = AtomicBoolean(false)
    val failureCode = AtomicReference<String>(null)
    val transformerRef: AtomicReference<Transformer?> = AtomicReference<Transformer?>(null)
    val done = CountDownLatch(1)
    val workerThread: HandlerThread =
      HandlerThread("kc-download-remux").apply { start() }
    val workerHandler: Handler = Handler(workerThread.looper)
    var result: KcDownloadMp4RemuxResult? = null
    var failed: Throwable? = null
    var publishedOutput = false
    try {
      // The transformer is created and started on the worker looper.
      workerHandler.post {
        // A failure while building or starting is recorded and releases the latch, so the caller
        // does not wait out the whole timeout.
        try {
          val transformer: Transformer =
            Transformer.Builder(context.applicationContext)
              .addListener(
                object : Transformer.Listener {
                  override fun onCompleted(
                    composition: Composition,
                    exportResult: ExportResult,
                  ) {
                    completed.set(true)
                    done.countDown()
                  }

                  override fun onError(
                    composition: Composition,
                    exportResult: ExportResult,
                    exportException: ExportException,
                  ) {
                    failureCode.set(
                      "gallery_remux_transformer_${exportException.errorCode}",
                    )
                    done.countDown()
                  }
                },
              )
              .build()
          // The reference is kept so that the finally block can cancel an export that is still
          // running.
          transformerRef.set(transformer)
          transformer.start(
            MediaItem.fromUri(Uri.fromFile(source)),
            temporary.absolutePath,
          )
        } catch (error: Throwable) {
          failureCode.set("gallery_remux_transformer_start_failed")
          done.countDown()
        }
      }

      // One second per 512 KiB of source, clamped to the allowed range.
      val timeoutSeconds: Long =
        (sourceBytes / (512L * 1024L))
          .coerceIn(minimumExportTimeoutSeconds, maximumExportTimeoutSeconds)
      // With a 100 MiB source the timeout is 200 s, and a 10 MiB source is raised to the 120 s
      // floor. On timeout completed stays false, so the check below throws with the timeout code.
      if (!done.await(timeoutSeconds, TimeUnit.SECONDS)) {
        failureCode.set("gallery_remux_transformer_timeout")
      }
      // Each failed check throws with its reason code as the message, and the catch and return
      // below pass that code to the caller.
      check(completed.get()) { failureCode.get() ?: "gallery_remux_transformer_failed" }
      // The data is synced to storage before it is inspected and renamed, so the published file is
      // complete on disk.
      temporary.syncFile()
      val inspection: KcDownloadedMediaInspection =
        KcDownloadedMediaInspector.inspect(temporary, requireAudio)
      check(inspection.acceptable) {
        "gallery_remux_${inspection.reason.ifBlank { "invalid_output" }}"
      }
      check(temporary.length() >= minimumVideoBytes) { "gallery_remux_invalid_output" }
      // publishedOutput becomes true only after the rename and the sync, which tells the finally
      // block to keep the output.
      check(temporary.renameTo(output)) { "gallery_remux_commit_failed" }
      output.syncFile()
      publishedOutput = true
      result =
        KcDownloadMp4RemuxResult(
          succeeded = true,
          outputFile = output,
          sourceBytes = sourceBytes,
          outputBytes = output.length(),
          reason = "ok",
        )
    } catch (throwable: Throwable) {
      failed = throwable
    } finally {
      // Cancel any still-running transformer on the thread that owns it.
      workerHandler.post {
        // After a normal completion this cancel call is harmless, and runCatching swallows any
        // error from it.
        runCatching { transformerRef.getAndSet(null)?.cancel() }
      }
      // quitSafely still delivers the cancel message posted just before it, then ends the looper.
      workerThread.quitSafely()
      // After a successful rename the temporary file no longer exists, so this delete removes only
      // leftovers from failures.
      temporary.delete()
      if (failed != null && !publishedOutput) {
        output.delete()
      }
    }
    // Only messages with the gallery_remux_ prefix pass through, and any other exception, such as
    // an I/O error, is reported as gallery_remux_failed.
    return result
      ?: failure(
        sourceBytes = sourceBytes,
        reason =
          failed?.message?.takeIf { it.startsWith("gallery_remux_") }
            ?: "gallery_remux_failed",
      )
  }

  private fun failure(sourceBytes: Long, reason: String): KcDownloadMp4RemuxResult {
    return KcDownloadMp4RemuxResult(
      succeeded = false,
      outputFile = null,
      sourceBytes = sourceBytes,
      outputBytes = 0L,
      reason = reason,
    )
  }

  private fun File.syncFile() {
    // The file is opened in append mode so that opening it does not truncate it, and fd.sync()
    // forces its contents to storage.
    FileOutputStream(this, true).use { stream -> stream.fd.sync() }
  }
}

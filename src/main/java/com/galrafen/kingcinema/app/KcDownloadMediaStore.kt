/*
 * Moves a finished private download into shared storage and later answers whether that public copy
 * still exists, where to play it, and how to open, share, list or remove it. There are three
 * publication paths: a document tree the user picked, a pending MediaStore video row on API 29 and
 * later, or a file in the public Movies folder on older versions. Each publication writes a JSON
 * marker next to the source twice: in state "publishing" before any bytes are copied, and in state
 * "published" once the copy is verified. On the next publish call, recoverInterruptedPublish uses
 * a leftover marker to either confirm the earlier result or delete it. Mutating entry points share
 * one lock, and availability is three-valued (true, false, null) so that an unknown answer never
 * causes deletion.
 */
package com.galrafen.kingcinema.app

import android.content.ClipData
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Holds no per-download fields; every piece of publication state lives in marker files on disk, so
 * the single lock is the only shared in-memory state.
 */
object KcDownloadMediaStore {
    /**
     * Describes the file actually copied to public storage, which is either the source itself or
     * the remux output. displayName and mimeType become the public entry's name and type, and
     * remuxed is echoed into the marker and every response.
     */
    data class PublicationArtifact(
        val file: File,
        val displayName: String,
        val mimeType: String,
        val remuxed: Boolean
    )

    /**
     * Subfolder under Movies used by the MediaStore and legacy paths and matched by
     * discoverPublished, so renaming it would hide earlier publications from discovery.
     */
    private const val folderName = "KING CINEMA"
    /**
     * Appended to the whole source path, so a source at /x/film.mkv gets its marker at
     * /x/film.mkv.kcmedia.json.
     */
    private const val markerSuffix = ".kcmedia.json"
    /**
     * readMarker accepts versions 1 through this value, and recovery rewrites markers it confirms
     * to this value.
     */
    private const val markerVersion = 2
    /**
     * 10 * 1024 = 10240 bytes; shorter sources are refused by publish and shorter rows are skipped
     * by discoverPublished.
     */
    private const val minimumVideoBytes = 10L * 1024L
    // Free space required on top of the bytes being promoted. When free space
    // cannot be measured, promotion proceeds.
    private val promotionReserveBytes = 32L * 1024L * 1024L
    /**
     * Guards exists, publish, lookup, discoverPublished and remove; playbackLocation, open and
     * share run without it.
     */
    private val lock = Any()

    /**
     * Returns true when the public copy is present with the expected size, false when it is gone,
     * and null when the provider or storage cannot answer.
     */
    fun exists(
        context: Context,
        location: String,
        publicPath: String,
        expectedBytes: Long
    ): Boolean? = synchronized(lock) {
        mediaAvailability(context, location, publicPath, expectedBytes)
    }

    /**
     * Returns a map whose "published" key tells the outcome, with location, publicPath and sizes
     * on success or a "reason" on failure. It runs in a fixed order: reconcile an
     * already-published marker, validate the source, inspect it, recover a pending marker, check
     * space, remux if needed, check space again, copy through one backend, and finally delete the
     * private source. requireAudio defaults to what KcDownloadedMediaInspector derives from
     * contentType.
     */
    fun publish(
        context: Context,
        sourcePath: String,
        downloadId: String = "",
        contentType: String = "",
        requireAudio: Boolean = KcDownloadedMediaInspector.contentTypeRequiresAudio(contentType),
        destinationTreeUri: String = ""
    ): Map<String, Any> = synchronized(lock) {
        val source = File(sourcePath)
        val markerFile = markerFile(source)
        val existingMarker = readMarker(markerFile)

        // existingMarker still holds the JSON after recovery has deleted its file, so this flag
        // prevents a second recovery pass over that stale object further down.
        var interruptedPublishAlreadyReconciled = false
        // A marker already in the published state means an earlier call finished; only the public
        // copy's presence needs checking.
        if (existingMarker != null && existingMarker.optString("state") == "published") {
            val existing = publishedMarkerResponse(existingMarker, existing = true)
            val location = existing["location"]?.toString().orEmpty()
            val publicPath = existing["publicPath"]?.toString().orEmpty()
            val availability = mediaAvailability(
                context,
                location,
                publicPath,
                markerPublicSize(existingMarker)
            )
            // The public copy is confirmed, so the call only repeats the source cleanup, which
            // makes retries idempotent.
            if (availability == true) {
                return@synchronized finalizeSourceRemoval(source, existing)
            }
            // An unknown media-provider answer must not trigger destructive
            // source repair; it also preserves the original source for retry.
            if (availability == null) {
                return@synchronized mapOf(
                    "published" to false,
                    "reason" to "public_media_unavailable"
                )
            }
            // The public media is gone and no usable source remains to publish again, so nothing
            // can be repaired.
            if (!source.isFile || source.length() < minimumVideoBytes) {
                return@synchronized mapOf(
                    "published" to false,
                    "reason" to "public_media_missing"
                )
            }
            // The source still exists but the public media is gone: try to
            // recover the interrupted publication.
            val recovered = recoverInterruptedPublish(
                context,
                source,
                markerFile,
                existingMarker
            )
            if (recovered != null) {
                return@synchronized finalizeSourceRemoval(source, recovered)
            }
            interruptedPublishAlreadyReconciled = true
        }
        // The reason separates a marker left behind with a vanished source from a plain bad path
        // on a first call.
        if (!source.isFile || source.length() < minimumVideoBytes) {
            return@synchronized mapOf(
                "published" to false,
                "reason" to if (existingMarker != null) {
                    "interrupted_publish_missing_source"
                } else {
                    "invalid_source"
                }
            )
        }
        // Inspection runs on the private source before anything in shared storage is touched;
        // requireAudio is passed through unchanged.
        val inspection = KcDownloadedMediaInspector.inspect(source, requireAudio)
        if (!inspection.acceptable) {
            // A rejected file is not published; the inspection result is
            // returned instead.
            return@synchronized inspection.toMap().toMutableMap().apply {
                // These two entries are set after the inspection map is copied, so they override
                // any keys of the same name in it.
                this["published"] = false
                this["contentType"] = contentType
            }
        }

        // Recovery of a marker that is not yet published runs only after the
        // source passed inspection.
        if (existingMarker != null && !interruptedPublishAlreadyReconciled) {
            val recovered = recoverInterruptedPublish(
                context,
                source,
                markerFile,
                existingMarker
            )
            if (recovered != null) {
                return@synchronized finalizeSourceRemoval(source, recovered)
            }
        }

        // Decides whether the first space check must hold room for two copies: the remux output
        // and the public copy.
        val needsRemux = KcDownloadMp4Remuxer.requiresRemux(source)
        val availableBeforeRemux = availablePromotionBytes(context)
        // The source length is counted a second time for the remux output. For example, a 100 MiB
        // source that needs remuxing requires 32 + 100 + 100 = 232 MiB, and 132 MiB without
        // remuxing.
        val requiredForPromotion = requiredPromotionBytes(
            source.length(),
            if (needsRemux) source.length() else 0L
        )
        // For example, 100 MiB free against 132 MiB required is rejected, while -1 falls outside
        // the range and lets the call continue.
        if (availableBeforeRemux in 0..<requiredForPromotion) {
            // Reject before remuxing; the source stays intact.
            return@synchronized mapOf(
                "published" to false,
                "reason" to "insufficient_space_for_atomic_promotion",
                "availableBytes" to availableBeforeRemux,
                "requiredBytes" to requiredForPromotion
            )
        }
        // Only a remuxed artifact gets a new name and the fixed type video/mp4; otherwise the
        // source is published as-is with a type taken from its extension.
        val artifact = if (needsRemux) {
            val remuxed = KcDownloadMp4Remuxer.remuxForGallery(
                context,
                source,
                requireAudio
            )
            val output = remuxed.outputFile
            // A failed remux returns its own reason and leaves the source untouched for another
            // attempt.
            if (!remuxed.succeeded || output == null || !output.isFile) {
                return@synchronized mapOf(
                    "published" to false,
                    "reason" to remuxed.reason,
                    "contentType" to contentType,
                    "sourceSize" to source.length()
                )
            }
            // The display name keeps the source stem and swaps the extension, so film.ts is
            // published as film.mp4.
            PublicationArtifact(
                file = output,
                displayName = mp4DisplayName(source.name),
                mimeType = "video/mp4",
                remuxed = true
            )
        } else {
            PublicationArtifact(
                file = source,
                displayName = source.name,
                mimeType = mimeTypeFor(source),
                remuxed = false
            )
        }

        // Recheck free space right before copying the artifact.
        val availableBeforeCopy = availablePromotionBytes(context)
        // Only the artifact's own length plus the reserve is needed now, because the remux output
        // already occupies its space.
        val requiredForCopy = requiredPromotionBytes(artifact.file.length())
        if (availableBeforeCopy in 0..<requiredForCopy) {
            // The remux output will not be published, so it is discarded; the source itself stays.
            if (artifact.remuxed) KcDownloadMp4Remuxer.cleanupUnpublished(source)
            return@synchronized mapOf(
                "published" to false,
                "reason" to "insufficient_space_for_atomic_promotion",
                "availableBytes" to availableBeforeCopy,
                "requiredBytes" to requiredForCopy
            )
        }

        // Every backend rethrows after its own cleanup, so any throwable ends here and becomes a
        // failure map carrying its message or class name.
        try {
            // A selected document tree takes precedence; otherwise API 29+
            // uses MediaStore and older versions the legacy Movies folder.
            val published = when {
                destinationTreeUri.isNotBlank() ->
                    publishWithDocumentTree(
                        context,
                        source,
                        artifact,
                        markerFile,
                        downloadId,
                        destinationTreeUri
                    )
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                    publishWithMediaStore(context, source, artifact, markerFile, downloadId)
                else ->
                    publishLegacy(context, source, artifact, markerFile, downloadId)
            }
            // Source deletion happens only after the backend returned a verified published map
            // with its marker written.
            finalizeSourceRemoval(source, published)
        } catch (error: Throwable) {
            // The source is kept so publication can be retried.
            mapOf(
                "published" to false,
                "reason" to (error.message ?: error.javaClass.simpleName)
            )
        }
    }

    // After a successful publication, deletes the private source and the remux
    // staging files; failures are reported in the result instead of undoing
    // the publication.
    private fun finalizeSourceRemoval(
        source: File,
        published: Map<String, Any>
    ): Map<String, Any> {
        // Unpublished results pass through untouched, so a failure never costs the private source.
        if (published["published"] != true) return published
        // A source that is already gone counts as removed, which keeps repeated calls reporting
        // true.
        val sourceRemoved = !source.exists() || source.delete()
        val remuxArtifactsRemoved = removeRemuxArtifacts(source)
        // Copies the result into a new LinkedHashMap, so the backend's keys keep their order, the
        // two cleanup flags come last, and the input map is not modified.
        return LinkedHashMap<String, Any>(published).apply {
            putAll(
                mapOf(
                    "sourceRemoved" to sourceRemoved,
                    "remuxStagingRemoved" to remuxArtifactsRemoved
                )
            )
        }
    }

    /**
     * Checks both the staging and output paths named by KcDownloadMp4Remuxer; the result is true
     * only when neither file remains.
     */
    private fun removeRemuxArtifacts(source: File): Boolean {
        val staging = KcDownloadMp4Remuxer.temporaryFileFor(source)
        val output = KcDownloadMp4Remuxer.outputFileFor(source)
        val stagingRemoved = !staging.exists() || staging.delete()
        val outputRemoved = !output.exists() || output.delete()
        return stagingRemoved && outputRemoved
    }

    private fun markerFile(source: File): File = File(source.path + markerSuffix)

    /**
     * Records two sizes: sourceSize lets recovery notice that the source changed after the marker
     * was written, and size is the expected length of the public copy. updatedAt is epoch
     * milliseconds.
     */
    private fun markerJson(
        source: File,
        artifact: PublicationArtifact,
        downloadId: String,
        state: String,
        location: String,
        relativePath: String = "",
        publicPath: String = "",
        pendingPath: String = ""
    ): JSONObject = JSONObject()
        .put("version", markerVersion)
        .put("state", state)
        .put("downloadId", downloadId)
        .put("sourcePath", source.path)
        .put("sourceSize", source.length())
        .put("publishPath", artifact.file.path)
        .put("displayName", artifact.displayName)
        .put("size", artifact.file.length())
        .put("mimeType", artifact.mimeType)
        .put("remuxed", artifact.remuxed)
        .put("location", location)
        .put("relativePath", relativePath)
        .put("publicPath", publicPath)
        .put("pendingPath", pendingPath)
        .put("updatedAt", System.currentTimeMillis())

    /**
     * Returns null for a missing file, unparsable JSON, or a version outside 1..markerVersion. A
     * marker without a version reads as 0 through optInt and is therefore treated as absent.
     */
    private fun readMarker(file: File): JSONObject? {
        try {
            if (!file.isFile) return null
            val marker = JSONObject(file.readText(Charsets.UTF_8))
            val version = marker.optInt("version")
            if (version in 1..markerVersion) return marker
        } catch (_: Throwable) {
        }
        return null
    }

    // Writes to a temporary sibling first, then renames it over the marker.
    private fun writeMarker(destination: File, marker: JSONObject) {
        destination.parentFile?.mkdirs()
        val temporary = File(destination.path + ".tmp")
        FileOutputStream(temporary).use { output ->
            output.write(marker.toString().toByteArray(Charsets.UTF_8))
            // The temporary file is synced before the rename, so the name that appears after the
            // rename already has its contents on disk.
            output.fd.sync()
        }
        // If the first rename fails, the existing marker is deleted and the rename is tried once
        // more; either failure throws, and publish turns that into a failure map.
        if (!temporary.renameTo(destination)) {
            if (destination.exists() && !destination.delete()) {
                throw IllegalStateException("Unable to replace media marker")
            }
            if (!temporary.renameTo(destination)) {
                throw IllegalStateException("Unable to commit media marker")
            }
        }
        // Opening in append mode writes nothing and only syncs the committed marker file.
        FileOutputStream(destination, true).use { it.fd.sync() }
    }

    /**
     * Builds a success response purely from the marker, with sizes resolved through the fallback
     * helpers below.
     */
    private fun publishedMarkerResponse(
        marker: JSONObject,
        existing: Boolean
    ): Map<String, Any> = mapOf(
        "published" to true,
        "existing" to existing,
        "location" to marker.optString("location"),
        "publicPath" to marker.optString("publicPath"),
        "size" to markerPublicSize(marker),
        "sourceSize" to markerSourceSize(marker),
        "remuxed" to marker.optBoolean("remuxed")
    )

    /**
     * Uses the recorded size when positive, otherwise the given source length, otherwise 0. A
     * result of 0 makes mediaAvailability accept any size.
     */
    private fun markerPublicSize(marker: JSONObject, source: File? = null): Long {
        val direct = marker.optLong("size")
        if (direct > 0L) return direct
        return source?.length() ?: 0L
    }

    /**
     * Tries sourceSize first, then the public size field, then the current source length, stopping
     * at the first positive value.
     */
    private fun markerSourceSize(marker: JSONObject, source: File? = null): Long {
        val recorded = marker.optLong("sourceSize")
        if (recorded > 0L) return recorded
        val legacy = marker.optLong("size")
        if (legacy > 0L) return legacy
        return source?.length() ?: 0L
    }

    /**
     * Matches the lowercased extension, so clip.MKV maps to video/x-matroska; unlisted or missing
     * extensions fall back to video/mp4.
     */
    private fun mimeTypeFor(file: File): String = when (file.extension.lowercase(Locale.ROOT)) {
        "ts" -> "video/mp2t"
        "avi" -> "video/x-msvideo"
        "flv" -> "video/x-flv"
        "m4v" -> "video/x-m4v"
        "mkv" -> "video/x-matroska"
        "mov" -> "video/quicktime"
        "webm" -> "video/webm"
        else -> "video/mp4"
    }

    /**
     * Cuts at the last dot, so a.b.mkv becomes a.b.mp4. A dot at index 0 is not treated as an
     * extension, so .hidden becomes .hidden.mp4.
     */
    private fun mp4DisplayName(sourceName: String): String {
        val dot = sourceName.lastIndexOf('.')
        val stem = if (dot > 0) sourceName.substring(0, dot) else sourceName
        return "$stem.mp4"
    }

    /**
     * Returns a published response when the public copy recorded in the marker is verified.
     * Otherwise it deletes the partial public entry, the pending file, the remux outputs and the
     * marker, then returns null so the caller publishes afresh.
     */
    private fun recoverInterruptedPublish(
        context: Context,
        source: File,
        markerFile: File,
        marker: JSONObject
    ): Map<String, Any>? {
        // The source is passed as a fallback, so a marker without sizes takes the current source
        // length and sourceMatchesMarker becomes true.
        val sourceSize = markerSourceSize(marker, source)
        val publicSize = markerPublicSize(marker, source)
        // If the source length differs from what the marker recorded, a leftover public copy no
        // longer represents this source and must not be accepted.
        val sourceMatchesMarker = source.length() == sourceSize
        val location = marker.optString("location")
        // Content URIs are handled here on API 29 and later, and document URIs at any level. On
        // older versions a MediaStore URI falls through to the publicPath branch below.
        if (
            location.startsWith("content://") &&
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                DocumentsContract.isDocumentUri(context, Uri.parse(location)))
        ) {
            val uri = Uri.parse(location)
            // Document URIs are checked through their size column rather than MediaStore's pending
            // flag.
            if (DocumentsContract.isDocumentUri(context, uri)) {
                // Accept the document only if the source is unchanged and the
                // document has the recorded size; otherwise delete it and the
                // marker.
                if (
                    sourceMatchesMarker &&
                    mediaExists(context, location, "", publicSize)
                ) {
                    // Only the state changes here; the other marker fields stay as the publishing
                    // marker wrote them.
                    marker.put("state", "published")
                    writeMarker(markerFile, marker)
                    return publishedMarkerResponse(marker, existing = true)
                }
                // A failed delete is ignored, and the marker is removed anyway so publish starts
                // over.
                try {
                    DocumentsContract.deleteDocument(context.contentResolver, uri)
                } catch (_: Throwable) {
                }
                markerFile.delete()
                return null
            }
            // mediaRow yields the row's size and pending flag, or null when the row no longer
            // exists.
            val row = mediaRow(context, uri)
            // The row is trusted only when the source is unchanged and the row's size equals the
            // recorded public size, for example 52428800 against 52428800.
            if (sourceMatchesMarker && row != null && row.first == publicSize) {
                if (row.second) {
                    // The row is still pending: clear IS_PENDING, then
                    // reverify size and pending state.
                    val values = ContentValues().apply {
                        put(MediaStore.Video.Media.IS_PENDING, 0)
                    }
                    // A zero update count is also treated as an activation failure below.
                    val updated = context.contentResolver.update(
                        uri,
                        values,
                        null,
                        null
                    )
                    // The row is read again because only its stored state proves it is now public
                    // with the full size.
                    val activated = mediaRow(context, uri)
                    if (
                        updated <= 0 ||
                        activated == null ||
                        activated.first != publicSize ||
                        activated.second
                    ) {
                        // Activation failed: roll back the row, the remux
                        // output and the marker.
                        try {
                            context.contentResolver.delete(uri, null, null)
                        } catch (_: Throwable) {
                        }
                        KcDownloadMp4Remuxer.cleanupUnpublished(source)
                        markerFile.delete()
                        return null
                    }
                }
                // Rewriting version and both sizes upgrades a marker that lacked them before it is
                // stored as published.
                marker.put("version", markerVersion)
                marker.put("state", "published")
                // Bring older markers up to the current version and record
                // both sizes.
                marker.put("sourceSize", sourceSize)
                marker.put("size", publicSize)
                writeMarker(markerFile, marker)
                // publicPath stays empty because this publication lives only behind its content
                // URI.
                return mapOf(
                    "published" to true,
                    "existing" to true,
                    "location" to location,
                    "publicPath" to "",
                    "size" to publicSize,
                    "sourceSize" to sourceSize,
                    "remuxed" to marker.optBoolean("remuxed")
                )
            }
            // The row does not match the unchanged source; delete it.
            try {
                // After deleting the mismatched row, control falls through to the file and pending
                // cleanup below.
                context.contentResolver.delete(uri, null, null)
            } catch (_: Throwable) {
            }
        }

        // Legacy publications record a real file path, and that path is checked here.
        val publicPath = marker.optString("publicPath")
        if (publicPath.isNotBlank()) {
            val public = File(publicPath)
            // The file must exist with exactly the recorded public size while the source is
            // unchanged.
            if (sourceMatchesMarker && public.isFile && public.length() == publicSize) {
                val mimeType = marker.optString("mimeType").ifBlank { mimeTypeFor(public) }
                // The scan waits up to 10 seconds; its URI, or an empty string, becomes the new
                // location.
                val scanned = scanLegacyFile(context, public, mimeType)
                marker.put("version", markerVersion)
                marker.put("state", "published")
                marker.put("sourceSize", sourceSize)
                marker.put("size", publicSize)
                marker.put("location", scanned)
                // The pending copy was already renamed into place, so its path no longer applies.
                marker.remove("pendingPath")
                writeMarker(markerFile, marker)
                return mapOf(
                    "published" to true,
                    "existing" to true,
                    "location" to scanned,
                    "publicPath" to publicPath,
                    "size" to publicSize,
                    "sourceSize" to sourceSize,
                    "remuxed" to marker.optBoolean("remuxed")
                )
            }
            // Remove an unverified public copy and rescan so the gallery
            // drops it.
            if (public.exists()) {
                // The scan after deletion tells the media provider the file is gone.
                public.delete()
                scanLegacyFile(
                    context,
                    public,
                    marker.optString("mimeType").ifBlank { mimeTypeFor(public) }
                )
            }
        }
        // Removes the hidden partial copy that publishLegacy streams into before renaming.
        marker.optString("pendingPath").takeIf { it.isNotBlank() }?.let { File(it).delete() }
        // Clear the remux outputs together with the stale marker.
        KcDownloadMp4Remuxer.cleanupUnpublished(source)
        markerFile.delete()
        return null
    }

    /**
     * Starts from the 32 MiB reserve (33554432 bytes) and adds every positive argument, so zero or
     * negative entries cost nothing. It saturates at Long.MAX_VALUE instead of wrapping around.
     */
    private fun requiredPromotionBytes(vararg retainedArtifactBytes: Long): Long {
        var required = promotionReserveBytes
        for (artifactBytes in retainedArtifactBytes) {
            if (artifactBytes <= 0L) continue
            // Checks headroom before adding, so a sum that would overflow returns Long.MAX_VALUE
            // and always fails the space comparison.
            if (Long.MAX_VALUE - required < artifactBytes) return Long.MAX_VALUE
            required += artifactBytes
        }
        return required
    }

    /**
     * Measures the volume holding the app's external files directory, or the external storage root
     * if that directory is unavailable; any failure yields -1, which publish treats as unmeasured.
     */
    private fun availablePromotionBytes(context: Context): Long = try {
        val path = context.getExternalFilesDir(null)?.path
            ?: Environment.getExternalStorageDirectory().path
        StatFs(path).availableBytes
    } catch (_: Throwable) {
        -1L
    }

    /**
     * The publishing marker records both the final path and a hidden pending path before copying.
     * The bytes go to the pending file, are size-checked, and are renamed into place; then the
     * file is scanned and the published marker written. A crash at any point leaves paths that
     * recovery can verify or delete.
     */
    private fun publishLegacy(
        context: Context,
        source: File,
        artifact: PublicationArtifact,
        markerFile: File,
        downloadId: String
    ): Map<String, Any> {
        val directory = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
            folderName
        )
        // A directory that already exists is accepted; only a failed creation throws.
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("Unable to create Movies/$folderName")
        }
        // If the visible name is taken, pick a numbered sibling.
        val destination = availableLegacyDestination(directory, artifact.displayName)
        // The leading dot and extra suffix keep the partial copy from carrying the final visible
        // name until the rename.
        val pending = File(directory, ".${destination.name}.kcpending")
        val intent = markerJson(
            source,
            artifact,
            downloadId,
            "publishing",
            location = "",
            publicPath = destination.path,
            pendingPath = pending.path
        )
        writeMarker(markerFile, intent)
        // A pending file left by an earlier attempt would otherwise be appended to or mixed into
        // the new copy's length check.
        if (pending.exists()) pending.delete()
        // Streams with a 262144-byte (256 KiB) buffer and syncs before the length comparison.
        FileInputStream(artifact.file).use { input ->
            FileOutputStream(pending).use { output ->
                input.copyTo(output, 262144)
                output.fd.sync()
            }
        }
        // A short copy throws before the rename, so the visible name never appears with partial
        // content.
        if (pending.length() != artifact.file.length()) {
            throw IllegalStateException("Incomplete public video copy")
        }
        // The rename stays within one directory, so the visible file appears in a single step.
        if (!pending.renameTo(destination)) {
            throw IllegalStateException("Unable to finalize public video copy")
        }
        // The location may be an empty string if the scanner reports nothing within 10 seconds;
        // the publication still counts, and the file path remains in publicPath.
        val location = scanLegacyFile(context, destination, artifact.mimeType)
        val published = markerJson(
            source,
            artifact,
            downloadId,
            "published",
            location = location,
            publicPath = destination.path
        )
        writeMarker(markerFile, published)
        return mapOf(
            "published" to true,
            "existing" to false,
            "location" to location,
            "publicPath" to destination.path,
            "size" to artifact.file.length(),
            "sourceSize" to source.length(),
            "remuxed" to artifact.remuxed
        )
    }

    /**
     * Returns the plain name when free, otherwise the first free numbered sibling. With film.mp4
     * taken it tries film_2.mp4, then film_3.mp4; a name without an extension, such as film,
     * becomes film_2.
     */
    private fun availableLegacyDestination(directory: File, fileName: String): File {
        val initial = File(directory, fileName)
        if (!initial.exists()) return initial
        val dot = fileName.lastIndexOf('.')
        val base = if (dot > 0) fileName.substring(0, dot) else fileName
        val extension = if (dot > 0) fileName.substring(dot) else ""
        var index = 2
        while (true) {
            val candidate = File(directory, "${base}_$index$extension")
            if (!candidate.exists()) return candidate
            index++
        }
    }

    /**
     * Needs a persisted write grant on exactly this tree URI. It creates the document under the
     * tree root, records a publishing marker, streams the bytes, verifies the size, writes the
     * published marker and requests a gallery scan. On any failure it deletes the document and the
     * marker, then rethrows.
     */
    private fun publishWithDocumentTree(
        context: Context,
        source: File,
        artifact: PublicationArtifact,
        markerFile: File,
        downloadId: String,
        treeUri: String
    ): Map<String, Any> {
        val resolver = context.contentResolver
        val tree = Uri.parse(treeUri)
        // Compares the full tree URI, so a grant on a different or parent tree does not count.
        val persisted = resolver.persistedUriPermissions.any {
            it.uri == tree && it.isWritePermission
        }
        if (!persisted) {
            throw IllegalStateException(
                "Folder permission was removed; choose the download folder again"
            )
        }
        // The new document is created directly under the root document of the granted tree.
        val parent = DocumentsContract.buildDocumentUriUsingTree(
            tree,
            DocumentsContract.getTreeDocumentId(tree)
        )
        // Record a publishing marker before streaming so an interrupted copy
        // can be recovered.
        val documentUri = DocumentsContract.createDocument(
            resolver,
            parent,
            artifact.mimeType,
            artifact.displayName
        ) ?: throw IllegalStateException("Required value was null.")
        // The marker stores the document URI as location with an empty publicPath, which steers
        // recovery into the document branch.
        val intent = markerJson(
            source,
            artifact,
            downloadId,
            "publishing",
            location = documentUri.toString()
        )
        writeMarker(markerFile, intent)
        try {
            // Mode "w" opens the new document for writing through a plain file descriptor.
            val descriptor = resolver.openFileDescriptor(documentUri, "w")
                ?: throw IllegalStateException("Required value was null.")
            descriptor.use { opened ->
                FileInputStream(artifact.file).use { input ->
                    FileOutputStream(opened.fileDescriptor).use { output ->
                        input.copyTo(output, 262144)
                        output.fd.sync()
                    }
                }
            }
            val location = documentUri.toString()
            // With publicPath empty, readsContentUri is true at any API level, so verification
            // reads the document's COLUMN_SIZE and compares it with the artifact length.
            if (!mediaExists(context, location, "", artifact.file.length())) {
                throw IllegalStateException("Folder video size verification failed")
            }
            val published = markerJson(
                source,
                artifact,
                downloadId,
                "published",
                location = location
            )
            writeMarker(markerFile, published)
            // Runs after the published marker is on disk, because it may add a flag to that same
            // marker.
            requestDocumentGalleryScan(context, markerFile, published)
            // This success map carries no existing key, unlike the MediaStore and legacy paths.
            return mapOf(
                "published" to true,
                "location" to location,
                "publicPath" to "",
                "size" to artifact.file.length(),
                "sourceSize" to source.length(),
                "remuxed" to artifact.remuxed
            )
        } catch (error: Throwable) {
            // Remove the partial document and its marker before rethrowing.
            try {
                DocumentsContract.deleteDocument(resolver, documentUri)
            } catch (_: Throwable) {
            }
            markerFile.delete()
            throw error
        }
    }

    /**
     * For documents of the external storage provider, turns a document ID of the form
     * volume:relative/path into a filesystem path and asks the media scanner to index it. A
     * documentGalleryScanRequested flag in the marker makes this happen at most once per
     * publication.
     */
    private fun requestDocumentGalleryScan(
        context: Context,
        markerFile: File,
        marker: JSONObject
    ) {
        // Set by an earlier successful request; lookup calls this on every confirmed check, so the
        // flag keeps that from rescanning.
        if (marker.optBoolean("documentGalleryScanRequested")) return
        val uri = Uri.parse(marker.optString("location"))
        // Only this provider's document IDs map onto filesystem paths in the way parsed below.
        if (uri.authority != "com.android.externalstorage.documents") return
        try {
            val documentId = DocumentsContract.getDocumentId(uri)
            val separator = documentId.indexOf(':')
            // For example, primary:Movies/a.mp4 splits at index 7 into the volume primary and the
            // path Movies/a.mp4. IDs with an empty volume or an empty path are skipped.
            if (separator <= 0 || separator == documentId.lastIndex) return
            val volumeId = documentId.substring(0, separator)
            // The primary volume maps to the external storage root. Other volumes are matched by
            // UUID through StorageManager on API 30 and later, and are skipped below that.
            val externalRoot = (if (volumeId.equals("primary", ignoreCase = true)) {
                Environment.getExternalStorageDirectory()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.getSystemService(StorageManager::class.java)
                    ?.storageVolumes
                    ?.firstOrNull { volume ->
                        volumeId.equals(volume.uuid, ignoreCase = true)
                    }
                    ?.directory
            } else {
                null
            }) ?: return
            // Both sides are canonicalized so the prefix test below compares resolved paths, with
            // .. segments and links already followed.
            val root = externalRoot.canonicalFile
            val target = File(root, documentId.substring(separator + 1)).canonicalFile
            // Never accept a crafted provider document ID that maps outside the
            // volume selected by DocumentsContract.
            if (!target.path.startsWith(root.path + File.separator)) return
            val mimeType = marker.optString("mimeType")
            // Non-video markers are never scanned.
            if (!mimeType.startsWith("video/")) return
            // Mark only after the scan request was submitted.
            MediaScannerConnection.scanFile(
                context.applicationContext,
                arrayOf(target.path),
                arrayOf(mimeType),
                null
            )
            // The flag is written only after scanFile returned without throwing; any exception
            // skips the write, so a later lookup tries again.
            marker.put("documentGalleryScanRequested", true)
            writeMarker(markerFile, marker)
        } catch (_: Exception) {
            // Best effort: a failed scan request does not affect publication.
        }
    }

    /**
     * Inserts a pending row under Movies/folderName, writes a publishing marker with its URI,
     * streams the bytes, clears IS_PENDING, and then re-reads the row to verify its size and
     * pending flag before marking it published. On failure it deletes the row and rethrows,
     * leaving the publishing marker for recovery on a later publish call.
     */
    private fun publishWithMediaStore(
        context: Context,
        source: File,
        artifact: PublicationArtifact,
        markerFile: File,
        downloadId: String
    ): Map<String, Any> {
        val resolver = context.contentResolver
        val collection = MediaStore.Video.Media.getContentUri(
            MediaStore.VOLUME_EXTERNAL_PRIMARY
        )
        val relativePath = Environment.DIRECTORY_MOVIES + "/$folderName/"
        // MediaStore date columns are in seconds, hence the division of epoch milliseconds by
        // 1000.
        val now = System.currentTimeMillis() / 1000
        val item = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, artifact.displayName)
            put(MediaStore.Video.Media.MIME_TYPE, artifact.mimeType)
            put(MediaStore.Video.Media.RELATIVE_PATH, relativePath)
            put(MediaStore.Video.Media.DATE_ADDED, now)
            put(MediaStore.Video.Media.DATE_MODIFIED, now)
            // A pending row stays hidden from other apps until the update below clears the flag.
            put(MediaStore.Video.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, item)
            ?: throw IllegalStateException("MediaStore refused the video row")
        var intent = markerJson(
            source,
            artifact,
            downloadId,
            "publishing",
            location = uri.toString(),
            relativePath = relativePath
        )
        writeMarker(markerFile, intent)
        try {
            val descriptor = resolver.openFileDescriptor(uri, "w")
                ?: throw IllegalStateException("MediaStore did not open the video row")
            descriptor.use {
                FileInputStream(artifact.file).use { input ->
                    FileOutputStream(it.fileDescriptor).use { output ->
                        input.copyTo(output, 262144)
                        output.fd.sync()
                    }
                }
            }
            val published = ContentValues().apply {
                put(MediaStore.Video.Media.IS_PENDING, 0)
                put(MediaStore.Video.Media.DATE_MODIFIED, now)
            }
            // Clearing the flag must touch at least one row, or the row is treated as never
            // published.
            val rows = resolver.update(uri, published, null, null)
            if (rows <= 0) throw IllegalStateException("MediaStore did not publish the pending video")
            // The stored size and cleared flag are read back, because the update count alone does
            // not prove the full copy landed.
            val verified = mediaRow(context, uri)
            if (
                verified == null ||
                verified.first != artifact.file.length() ||
                verified.second
            ) {
                throw IllegalStateException("MediaStore video failed final size/pending verification")
            }
            intent = markerJson(
                source,
                artifact,
                downloadId,
                "published",
                location = uri.toString(),
                relativePath = relativePath
            )
            writeMarker(markerFile, intent)
            return mapOf(
                "published" to true,
                "existing" to false,
                "location" to uri.toString(),
                "publicPath" to "",
                "size" to artifact.file.length(),
                "sourceSize" to source.length(),
                "remuxed" to artifact.remuxed
            )
        } catch (error: Throwable) {
            try {
                resolver.delete(uri, null, null)
            } catch (_: Throwable) {
            }
            throw error
        }
    }

    // Returns the row's size and pending flag, or null when the row is absent.
    private fun mediaRow(
        context: Context,
        uri: Uri
    ): Pair<Long, Boolean>? {
        val projection = arrayOf(
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.IS_PENDING
        )
        // A null cursor becomes an exception; inside mediaAvailability that turns into an unknown
        // (null) answer instead of false.
        val cursor = context.contentResolver.query(uri, projection, null, null, null)
            ?: throw IllegalStateException("media_query_unavailable")
        return cursor.use {
            // An empty cursor means the row does not exist.
            if (!cursor.moveToFirst()) return@use null
            val size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE))
            val pending = cursor.getInt(
                cursor.getColumnIndexOrThrow(MediaStore.Video.Media.IS_PENDING)
            ) != 0
            size to pending
        }
    }

    // true: present with the expected size; false: missing; null: unknown.
    private fun mediaAvailability(
        context: Context,
        location: String,
        publicPath: String,
        expectedBytes: Long
    ): Boolean? {
        // Any Exception from a file, provider or cursor lookup becomes null, the unknown answer.
        return try {
            // Decides between the content URI and the file path, so on API 28 and below a content
            // location with a recorded publicPath is checked through the file.
            val contentUri = readsContentUri(location, publicPath)
            if (!contentUri) {
                if (publicPath.isBlank()) return false
                val file = File(publicPath)
                if (file.isFile) {
                    // An expectedBytes of zero or less accepts any size; otherwise an expected
                    // 1000 against a 999-byte file yields false.
                    return expectedBytes <= 0L || file.length() == expectedBytes
                }
                // A missing file on mounted storage is gone; on unmounted
                // storage the answer is unknown.
                val state = Environment.getExternalStorageState(file)
                // Only mounted storage proves the file is gone; unmounted, removed or unknown
                // storage states return null.
                return if (state == Environment.MEDIA_MOUNTED || state == Environment.MEDIA_MOUNTED_READ_ONLY) {
                    false
                } else {
                    null
                }
            }
            val uri = Uri.parse(location)
            // Document URIs report size through the documents contract, while MediaStore URIs go
            // through mediaRow and its pending flag.
            if (DocumentsContract.isDocumentUri(context, uri)) {
                val projection = arrayOf(
                    DocumentsContract.Document.COLUMN_SIZE
                )
                // A null cursor leaves the answer unknown.
                context.contentResolver.query(uri, projection, null, null, null)
                    ?.use { cursor ->
                        if (!cursor.moveToFirst()) return@use false
                        // A null size column gives no way to compare sizes, so the answer is
                        // unknown rather than missing.
                        if (cursor.isNull(0)) return@use null
                        expectedBytes <= 0L || cursor.getLong(0) == expectedBytes
                    }
            } else {
                // An absent row answers false, and so does a row still marked pending.
                mediaRow(context, uri)?.let { (size, pending) ->
                    // A pending row is not yet a public gallery item.
                    !pending && (expectedBytes <= 0L || size == expectedBytes)
                } ?: false
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Collapses unknown into false for callers that act only on a confirmed copy.
     */
    private fun mediaExists(
        context: Context,
        location: String,
        publicPath: String,
        expectedBytes: Long
    ): Boolean {
        return mediaAvailability(context, location, publicPath, expectedBytes) == true
    }

    /**
     * Checks the marker's public copy without publishing. A confirmed copy also triggers the
     * one-time document scan and source deletion; an existing but unreadable marker reports
     * unavailable, and no marker reports missing.
     */
    fun lookup(context: Context, sourcePath: String): Map<String, Any> = synchronized(lock) {
        val source = File(sourcePath)
        val markerFile = markerFile(source)
        val marker = readMarker(markerFile)
            ?: return@synchronized mapOf(
                "published" to false,
                "reason" to if (markerFile.exists()) {
                    "public_media_unavailable"
                } else {
                    "public_media_missing"
                }
            )
        // A marker still in publishing state returns no reason; only publish performs recovery.
        if (marker.optString("state") != "published") {
            return@synchronized mapOf("published" to false)
        }
        val response = publishedMarkerResponse(marker, existing = true)
        val location = response["location"]?.toString().orEmpty()
        val publicPath = response["publicPath"]?.toString().orEmpty()
        when (
            mediaAvailability(
                context,
                location,
                publicPath,
                markerPublicSize(marker)
            )
        ) {
            true -> {
                // The scan request comes before source removal and only ever applies to document
                // locations.
                requestDocumentGalleryScan(context, markerFile, marker)
                finalizeSourceRemoval(source, response)
            }
            null -> mapOf(
                "published" to false,
                "reason" to "public_media_unavailable"
            )
            else -> mapOf(
                "published" to false,
                "reason" to "public_media_missing"
            )
        }
    }

    // Checks the given location first, then the source's current published
    // marker if it points somewhere else.
    fun playbackLocation(
        context: Context,
        sourcePath: String,
        location: String,
        publicPath: String,
        expectedBytes: Long
    ): Map<String, Any> {
        // Set whenever any check answered unknown, so the final reason prefers unavailable over
        // missing.
        var unavailable = false

        // Returns exactly one of location or publicPath, chosen by the same readsContentUri rule
        // that mediaAvailability used for the check.
        fun checked(
            location: String,
            publicPath: String,
            expectedBytes: Long
        ): Map<String, Any>? {
            return when (mediaAvailability(context, location, publicPath, expectedBytes)) {
                true -> mapOf(
                    "published" to true,
                    "location" to if (readsContentUri(location, publicPath)) {
                        location
                    } else {
                        ""
                    },
                    "publicPath" to if (readsContentUri(location, publicPath)) {
                        ""
                    } else {
                        publicPath
                    },
                    "size" to expectedBytes
                )
                false -> null
                null -> {
                    unavailable = true
                    null
                }
            }
        }

        // The caller's own location is tried first; the marker is consulted only when that copy is
        // not confirmed.
        checked(location, publicPath, expectedBytes)?.let { return it }

        // A blank sourcePath skips the marker fallback entirely.
        if (sourcePath.isNotBlank()) {
            val markerFile = markerFile(File(sourcePath))
            val marker = readMarker(markerFile)
            if (marker != null && marker.optString("state") == "published") {
                val currentLocation = marker.optString("location")
                val currentPublicPath = marker.optString("publicPath")
                val currentSize = markerPublicSize(marker)
                // Rechecking identical values would repeat a query that has already failed.
                val sameAsRequested =
                    currentLocation == location &&
                    currentPublicPath == publicPath &&
                    currentSize == expectedBytes
                if (!sameAsRequested) {
                    checked(currentLocation, currentPublicPath, currentSize)?.let {
                        return it
                    }
                }
            } else if (markerFile.exists()) {
                // A marker file that exists but is unreadable or not yet published counts as
                // unknown rather than missing.
                unavailable = true
            }
        }

        // Reached when neither the requested location nor the marker's location was confirmed.
        return mapOf(
            "published" to false,
            "reason" to if (unavailable) {
                "public_media_unavailable"
            } else {
                "public_media_missing"
            }
        )
    }

    /**
     * Blocks the calling thread until the scanner's callback fires or 10 seconds pass, and returns
     * the reported content URI or an empty string.
     */
    private fun scanLegacyFile(context: Context, file: File, mimeType: String): String {
        val latch = CountDownLatch(1)
        // Written by the scan callback and read after the latch wait; it stays empty if the
        // callback has not run by then.
        var uri = ""
        MediaScannerConnection.scanFile(
            context,
            arrayOf(file.path),
            arrayOf(mimeType)
        ) { _, scannedUri ->
            uri = scannedUri?.toString().orEmpty()
            latch.countDown()
        }
        // Wait at most 10 seconds; an empty string means no content URI was
        // reported in time.
        latch.await(10, TimeUnit.SECONDS)
        return uri
    }

    /**
     * Returns a content location as-is. Otherwise it scans an existing public file to obtain a
     * content URI, which can block for up to 10 seconds, and returns null when no content URI
     * results.
     */
    private fun resolveContentUri(
        context: Context,
        location: String,
        publicPath: String
    ): Uri? {
        if (location.startsWith("content://")) return Uri.parse(location)
        if (publicPath.isBlank()) return null
        val file = File(publicPath)
        if (!file.isFile) return null
        val scanned = scanLegacyFile(context, file, mimeTypeFor(file))
        return scanned.takeIf { it.startsWith("content://") }?.let(Uri::parse)
    }

    private fun readsContentUri(location: String, publicPath: String): Boolean {
        return location.startsWith("content://") &&
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || publicPath.isBlank())
    }

    /**
     * Lists every video in the app's Movies subfolder straight from MediaStore, whether or not a
     * marker exists, newest first by date added and then by ID. Rows under 10240 bytes or with
     * blank names are skipped, and any failure yields an empty list.
     */
    fun discoverPublished(context: Context): List<Map<String, Any>> = synchronized(lock) {
        val resolver = context.contentResolver
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }
        val projection = mutableListOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT
        )
        val selection: String
        val arguments: Array<String>
        // IS_PENDING=0 leaves out rows that are still being written, including this object's own
        // in-progress publications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val relativePath = "${Environment.DIRECTORY_MOVIES}/$folderName/"
            // Match the relative path with and without its trailing slash.
            selection =
                "(${MediaStore.Video.Media.RELATIVE_PATH}=? OR " +
                "${MediaStore.Video.Media.RELATIVE_PATH}=?) AND " +
                "${MediaStore.Video.Media.IS_PENDING}=0"
            // The relative path is matched both with and without its trailing slash.
            arguments = arrayOf(relativePath, relativePath.removeSuffix("/"))
            projection += MediaStore.Video.Media.IS_PENDING
            projection += MediaStore.Video.Media.RELATIVE_PATH
        } else {
            val path = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                folderName
            ).path
            // The % wildcard after the folder path also matches files in nested subfolders.
            selection = "${MediaStore.Video.Media.DATA} LIKE ?"
            arguments = arrayOf("$path/%")
            projection += MediaStore.Video.Media.DATA
        }
        try {
            resolver.query(
                collection,
                projection.toTypedArray(),
                selection,
                arguments,
                "${MediaStore.Video.Media.DATE_ADDED} DESC, ${MediaStore.Video.Media._ID} DESC"
            )?.use { cursor ->
                val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                val mimeIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)
                val sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                val addedIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)
                val modifiedIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)
                val durationIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                val widthIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH)
                val heightIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT)
                // getColumnIndex returns -1 when DATA is missing, and publicPath then stays empty.
                val pathIndex = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    cursor.getColumnIndex(MediaStore.Video.Media.DATA)
                } else {
                    -1
                }
                buildList {
                    while (cursor.moveToNext()) {
                        val size = cursor.getLong(sizeIndex)
                        val displayName = cursor.getString(nameIndex).orEmpty().trim()
                        // Names are trimmed before the blank check, so a name made only of spaces
                        // is skipped.
                        if (size < minimumVideoBytes || displayName.isEmpty()) continue
                        val id = cursor.getLong(idIndex)
                        add(
                            mapOf(
                                "mediaId" to id,
                                "location" to ContentUris.withAppendedId(collection, id).toString(),
                                "publicPath" to if (pathIndex >= 0) {
                                    cursor.getString(pathIndex).orEmpty()
                                } else {
                                    ""
                                },
                                "displayName" to displayName,
                                "mimeType" to cursor.getString(mimeIndex).orEmpty(),
                                "size" to size,
                                "dateAdded" to cursor.getLong(addedIndex),
                                "dateModified" to cursor.getLong(modifiedIndex),
                                "durationMs" to cursor.getLong(durationIndex),
                                "videoWidth" to cursor.getInt(widthIndex),
                                "videoHeight" to cursor.getInt(heightIndex)
                            )
                        )
                    }
                }
            } ?: emptyList()
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Resolves a content URI, scanning a legacy file if needed, and launches a viewer with a read
     * grant. NEW_TASK allows a non-activity context. It returns false when no URI resolves or
     * startActivity throws.
     */
    fun open(context: Context, location: String, publicPath: String): Boolean {
        val uri = resolveContentUri(context, location, publicPath) ?: return false
        return try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "video/*")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            )
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Sends the content URI through a chooser; a blank mimeType becomes video/mp4, and a blank
     * title gives the chooser no title.
     */
    fun share(
        context: Context,
        location: String,
        publicPath: String,
        title: String,
        mimeType: String
    ): Boolean {
        val uri = resolveContentUri(context, location, publicPath) ?: return false
        return try {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = mimeType.trim().ifBlank { "video/mp4" }
                putExtra(Intent.EXTRA_STREAM, uri)
                // Setting ClipData as well as EXTRA_STREAM lets the read-grant flag apply to the
                // shared URI.
                clipData = ClipData.newRawUri(null, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The NEW_TASK and read-grant flags are added to the chooser itself as well as to the
            // wrapped send intent.
            val chooser = Intent.createChooser(send, title.trim().ifBlank { null })
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(chooser)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Deletes the public copy named by the marker, falling back to the given location and path
     * when the marker lacks them, and then removes the pending file, the remux artifacts and the
     * marker. It returns true only when each step is confirmed, and it never deletes the private
     * source itself.
     */
    fun remove(
        context: Context,
        sourcePath: String,
        fallbackLocation: String = "",
        fallbackPublicPath: String = ""
    ): Boolean = synchronized(lock) {
        // A blank sourcePath means no marker is read and remux cleanup is skipped, so only the
        // fallback location or path is used.
        val source = sourcePath.takeIf(String::isNotBlank)?.let { File(it) }
        val markerFile = source?.let { markerFile(it) }
        val marker = markerFile?.let { readMarker(it) }
        try {
            val location = marker?.optString("location").orEmpty().ifBlank {
                fallbackLocation
            }
            val publicPath = marker?.optString("publicPath").orEmpty().ifBlank {
                fallbackPublicPath
            }
            if (location.startsWith("content://")) {
                // A document in a user-chosen tree goes through its provider's deleteDocument;
                // the generic delete is for MediaStore rows.
                val uri = Uri.parse(location)
                if (DocumentsContract.isDocumentUri(context, uri)) {
                    DocumentsContract.deleteDocument(context.contentResolver, uri)
                } else {
                    context.contentResolver.delete(uri, null, null)
                }
                // An expected size of 0 makes any remaining entry count, so a delete the provider
                // silently ignored returns false.
                if (mediaExists(context, location, "", 0L)) return@synchronized false
            } else if (publicPath.isNotBlank()) {
                val file = File(publicPath)
                // A failed delete, or a file that still exists afterwards, returns false before
                // any marker cleanup.
                if (file.exists() && file.delete() == false) return@synchronized false
                if (file.exists()) return@synchronized false
                // The scan after deletion lets the media provider drop its row for the removed
                // file.
                scanLegacyFile(context, file, mimeTypeFor(file))
            }
            marker?.optString("pendingPath")?.takeIf { it.isNotBlank() }
                ?.let { File(it).delete() }
            // The marker is deleted only after the remux artifacts are gone.
            val remuxArtifactsRemoved = source?.let { removeRemuxArtifacts(it) } ?: true
            // The marker survives whenever the remux artifacts could not all be removed.
            remuxArtifactsRemoved &&
                (markerFile == null || !markerFile.exists() || markerFile.delete())
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * True on API 28 and below, where publishLegacy writes directly into the shared Movies
     * directory instead of going through MediaStore.
     */
    fun requiresLegacyWritePermission(): Boolean = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
}

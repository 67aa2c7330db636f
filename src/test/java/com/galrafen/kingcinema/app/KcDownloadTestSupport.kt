package com.galrafen.kingcinema.app

import android.app.job.JobParameters
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaFormat
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.systemjob.SystemJobService
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetSocketAddress

/**
 * The app as the launcher starts it; returns the Dart end of the engine's messenger. WorkManager's
 * instance outlives the test's Application under Robolectric, so the previous test's is dropped
 * and the next getInstance initialises one from this Application's configuration.
 */
fun startApp(): BinaryMessenger {
    listOf("sDelegatedInstance", "sDefaultInstance").forEach { ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, it, null) }
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor.dart
}

/**
 * Plays the system's JobScheduler for WorkManager: the unique work's enqueued request (its delay
 * and constraints taken as met) is started through WorkManager's SystemJobService, with the
 * extras WorkManager puts in its jobs; then waits until that run has ended. A retried request is
 * started when its backoff is over, as the system would (WorkManager refuses it before then).
 */
fun runPendingJobs(uniqueWork: String) {
    val app = RuntimeEnvironment.getApplication()
    val workManager = WorkManager.getInstance(app)
    val infos = { workManager.getWorkInfosForUniqueWork(uniqueWork).get() }
    awaitMain { infos().any { it.state == WorkInfo.State.ENQUEUED } }
    val work = infos().first { it.state == WorkInfo.State.ENQUEUED }
    if (work.runAttemptCount > 0) Thread.sleep((work.nextScheduleTimeMillis + 100 - System.currentTimeMillis()).coerceIn(0, 20_000))
    val extras = PersistableBundle().apply {
        putString("EXTRA_WORK_SPEC_ID", work.id.toString())
        putInt("EXTRA_WORK_SPEC_GENERATION", work.generation)
    }
    val service = Robolectric.buildService(SystemJobService::class.java).create().get()
    service.onStartJob(JobParameters(null, null, 1, extras, Bundle(), null, 0, false, false, false, null, null, null))
    awaitMain {
        val now = workManager.getWorkInfoById(work.id).get()!!
        now.state.isFinished || (now.state == WorkInfo.State.ENQUEUED && now.runAttemptCount > work.runAttemptCount)
    }
}

/** Polls the main looper until [done] holds, at most [seconds]. */
fun awaitMain(seconds: Long = 20, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Calls [method] on [channel] from the Dart end and waits for the reply. */
fun dartCall(dart: BinaryMessenger, channel: String, method: String, args: Any? = null): Any? {
    var reply: Any? = null
    var replied = false
    MethodChannel(dart, channel).invokeMethod(method, args, object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result; replied = true }
        override fun error(code: String, message: String?, details: Any?) { reply = "error:$code"; replied = true }
        override fun notImplemented() { reply = "notImplemented"; replied = true }
    })
    awaitMain { replied }
    return reply
}

/** What the device's media extractor would find in [file]: an H.264 video track and AAC audio. */
fun registerVideo(file: File, width: Int = 1280, height: Int = 720) {
    val source = DataSource.toDataSource(file.absolutePath)
    ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", width, height), ByteArray(16))
    ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), ByteArray(16))
}

/** Binary bytes that pass the worker's text-page check. */
fun videoBytes(size: Int): ByteArray = ByteArray(size) { ((it * 131 + it / 7) % 256).toByte() }

/** A loopback HTTP server on an ephemeral port serving [files] by path, honouring `Range: bytes=N-`. */
class KcLoopbackServer(val files: Map<String, ByteArray>, val cutFirstBodyAt: Int = -1) : AutoCloseable {
    val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            val range = exchange.requestHeaders.getFirst("Range")
            synchronized(requests) { requests += "${exchange.requestURI.path} ${range ?: ""}".trim() }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                val start = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                exchange.responseHeaders.add("Content-Type", "application/octet-stream")
                exchange.responseHeaders.add("ETag", "\"v1\"")
                if (range != null) {
                    exchange.responseHeaders.add("Content-Range", "bytes $start-${body.size - 1}/${body.size}")
                }
                exchange.sendResponseHeaders(if (range != null) 206 else 200, (body.size - start).toLong())
                val cut = cutFirstBodyAt.takeIf { it > 0 && requests.size == 1 } ?: body.size
                runCatching { exchange.responseBody.write(body, start, cut - start) }
            }
            runCatching { exchange.close() }
        }
        server.start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

/** The device's media provider for tests: video rows whose bytes live in files under [root]. */
class KcTestMediaProvider : ContentProvider() {
    private val rows = linkedMapOf<Long, ContentValues>()
    private lateinit var root: File

    override fun onCreate(): Boolean {
        root = File(context!!.cacheDir, "media-provider").apply { mkdirs() }
        return true
    }

    private fun file(id: Long) = File(root, "$id")

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = (rows.keys.maxOrNull() ?: 0L) + 1
        rows[id] = ContentValues(values)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        row.putAll(values)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        if (rows.remove(ContentUris.parseId(uri)) != null && file(ContentUris.parseId(uri)).delete()) 1 else 0

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val single = uri.lastPathSegment?.toLongOrNull()
        val cursor = MatrixCursor(projection)
        rows.filter { (id, row) -> if (single != null) id == single else row.getAsInteger(MediaStore.Video.Media.IS_PENDING) == 0 }
            .forEach { (id, row) ->
                cursor.addRow(projection!!.map { column ->
                    when (column) {
                        MediaStore.Video.Media._ID -> id
                        MediaStore.Video.Media.SIZE -> file(id).length()
                        else -> row.get(column) ?: 0
                    }
                })
            }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
}

/**
 * A folder the user picked, answered as a documents provider answers (the contract's create and
 * delete calls, openFile, a query by document; the generic delete is unsupported): each document
 * is a file under its root. DocumentsProvider itself takes only a query form Robolectric doesn't send.
 */
class KcTestDocumentsProvider : ContentProvider() {
    private lateinit var root: File

    override fun onCreate(): Boolean {
        root = File(context!!.cacheDir, "documents").apply { mkdirs() }
        return true
    }

    private fun file(uri: Uri) = File(root, DocumentsContract.getDocumentId(uri))

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle = Bundle().apply {
        val uri = extras!!.getParcelable("uri", Uri::class.java)!!
        when (method) {
            "android:createDocument" -> {
                val name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)!!
                File(root, name).createNewFile()
                putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, name))
            }
            "android:deleteDocument" -> file(uri).delete()
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply {
            val file = file(uri)
            if (file.isFile) addRow(projection!!.map { if (it == DocumentsContract.Document.COLUMN_SIZE) file.length() else file.name })
        }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        throw UnsupportedOperationException("Delete not supported")

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    override fun getType(uri: Uri): String? = null

    companion object {
        /** Installs the provider where the system finds documents providers; returns the tree the user granted. */
        fun install(): Uri {
            val app = RuntimeEnvironment.getApplication()
            val info = ProviderInfo().apply {
                authority = "com.galrafen.kingcinema.test.documents"
                name = KcTestDocumentsProvider::class.java.name
                packageName = app.packageName
            }
            shadowOf(app.packageManager).addOrUpdateProvider(info)
            shadowOf(app.packageManager).addIntentFilterForProvider(ComponentName(app, KcTestDocumentsProvider::class.java), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
            Robolectric.buildContentProvider(KcTestDocumentsProvider::class.java).create(info)
            val tree = DocumentsContract.buildTreeDocumentUri(info.authority, "root")
            app.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            return tree
        }
    }
}

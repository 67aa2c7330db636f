/*
 * Runs a local HTTPS server on a loopback ephemeral port for the video tests. It serves byte
 * arrays from files, with single byte-range support, answers 302 for paths in redirects and counts
 * requests per path. The server and client share one held certificate whose names cover both test
 * hosts, and the client's Dns sends every hostname to loopback, so URLs built by url() reach this
 * server. hls() and mp4() produce test media, readAll() drains a data source, and close() must be
 * called to stop the server and its threads.
 */
package io.flutter.plugins.videoplayer

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * The media host for the video tests: HTTPS with Range support on 127.0.0.1 (ephemeral port). The
 * cache policy's placeholder hosts reach it through [client], whose Dns resolves every name to
 * this machine and which trusts the server's own certificate.
 */
class KcVideoMediaServer : AutoCloseable {
    /**
     * Concurrent maps, because the handler threads read them while the test thread fills them.
     */
    val files = ConcurrentHashMap<String, ByteArray>()
    val redirects = ConcurrentHashMap<String, String>()
    private val hits = ConcurrentHashMap<String, AtomicInteger>()
    /**
     * Both hosts are subject names, so TLS hostname checks pass for either one, including after
     * the redirect to OTHER_HOST.
     */
    private val cert = HeldCertificate.Builder()
        .addSubjectAlternativeName(HOST).addSubjectAlternativeName(OTHER_HOST).build()
    /**
     * Daemon threads, so a stuck handler cannot keep the JVM alive after the tests.
     */
    private val pool = Executors.newFixedThreadPool(4) { Thread(it).apply { isDaemon = true } }
    /**
     * Port 0 asks the system for a free port; the backlog of 0 leaves the default in place.
     */
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val client: OkHttpClient

    init {
        server.httpsConfigurator =
            HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext())
        server.createContext("/") { serve(it) }
        server.executor = pool
        server.start()
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
        client = OkHttpClient.Builder()
            .dns(object : Dns { override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress()) })
            .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager)
            .build()
    }

    /**
     * Uses the port actually bound, which is only known after start.
     */
    fun url(path: String, host: String = HOST) = "https://$host:${server.address.port}$path"

    /**
     * 0 for a path never requested.
     */
    fun hits(path: String) = hits[path]?.get() ?: 0

    /** A media playlist of [segments] 2 s TS segments under [dir] (independent, ended). */
    fun hls(dir: String, segments: Int = 3) {
        // The target duration matches the 2 s EXTINF of each segment.
        val list = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-INDEPENDENT-SEGMENTS\n")
        for (i in 0 until segments) {
            list.append("#EXTINF:2.0,\nseg$i.ts\n")
            // 40 TS packets of 188 bytes. Each starts with the 0x47 sync byte and is filled with
            // the segment index, so segments differ.
            files["$dir/seg$i.ts"] = ByteArray(188 * 40) { if (it % 188 == 0) 0x47 else i.toByte() }
        }
        // ENDLIST marks the playlist as complete, so it is not reloaded as a live stream.
        files["$dir/index.m3u8"] = list.append("#EXT-X-ENDLIST\n").toString().toByteArray()
    }

    /**
     * use closes each exchange after its single response.
     */
    private fun serve(exchange: HttpExchange) = exchange.use { ex ->
        val path = ex.requestURI.path
        // Counted before the redirect and 404 checks, so those requests are counted too.
        hits.computeIfAbsent(path) { AtomicInteger() }.incrementAndGet()
        redirects[path]?.let {
            ex.responseHeaders.add("Location", it)
            // A length of -1 sends the headers with no body.
            return@use ex.sendResponseHeaders(302, -1)
        }
        val body = files[path] ?: return@use ex.sendResponseHeaders(404, -1)
        // Only the "bytes=start-[end]" form matches. A suffix range such as "bytes=-500" does not,
        // and it gets the full body with 200.
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
        val start = range?.groupValues?.get(1)?.toInt() ?: 0
        // The end is clamped to the last byte. With 1000 bytes, "bytes=200-5000" gives 200-999: a
        // 206 reply with 800 bytes and "bytes 200-999/1000".
        val end = range?.groupValues?.get(2)?.toIntOrNull()?.coerceAtMost(body.size - 1) ?: (body.size - 1)
        // A start at or past the size, such as 1000 for 1000 bytes, leaves start > end, so the
        // reply is 416.
        if (start > end) return@use ex.sendResponseHeaders(416, -1)
        if (range != null) ex.responseHeaders.add("Content-Range", "bytes $start-$end/${body.size}")
        ex.sendResponseHeaders(if (range != null) 206 else 200, (end - start + 1).toLong())
        ex.responseBody.write(body, start, end - start + 1)
    }

    override fun close() {
        server.stop(0)
        // Interrupts any handler still running once the server has stopped.
        pool.shutdownNow()
    }

    companion object {
        const val HOST = "media.mediaorigin.example"
        const val OTHER_HOST = "other.example"
        const val OPT_IN = "X-KC-Native-Media-Cache"

        /** A video-only MP4 (H.263 sample entry, 320x240): [samples] key frames of 100 ms. */
        fun mp4(samples: Int = 30, sampleSize: Int = 2000): ByteArray {
            fun ints(vararg v: Int) = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()
            fun box(type: String, vararg parts: ByteArray): ByteArray {
                val body = parts.fold(ByteArray(0)) { a, b -> a + b }
                return ints(8 + body.size) + type.toByteArray() + body
            }
            // Duration in ticks of a 1000-per-second timescale, that is in milliseconds: 100 per
            // sample.
            val duration = samples * 100
            // The identity transform matrix used in the movie and track headers.
            val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
            val ftyp = box("ftyp", "isom".toByteArray(), ints(0x200), "isommp41".toByteArray())
            val mvhd = box("mvhd", ints(0, 0, 0, 1000, duration, 0x10000), byteArrayOf(1, 0), ByteArray(10), matrix, ByteArray(24), ints(2))
            val tkhd = box("tkhd", ints(7, 0, 0, 1, 0, duration), ByteArray(16), matrix, ints(320 shl 16, 240 shl 16))
            val mdhd = box("mdhd", ints(0, 0, 0, 1000, duration), ByteArray(4))
            val hdlr = box("hdlr", ints(0, 0), "vide".toByteArray(), ByteArray(13))
            // Sample entry with data reference index 1 and the 320x240 size packed into one int.
            val entry = box("H263", ByteArray(6), byteArrayOf(0, 1), ByteArray(16), ints((320 shl 16) or 240), ByteArray(50))
            // One stts entry gives every sample 100 ticks, one stsc entry puts all samples in one
            // chunk, and stsz gives them a fixed size.
            val stbl = listOf(box("stsd", ints(0, 1), entry), box("stts", ints(0, 1, samples, 100)),
                box("stsc", ints(0, 1, 1, samples, 1)), box("stsz", ints(0, sampleSize, samples)))
            fun moov(offset: Int) = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr,
                box("minf", box("stbl", *stbl.toTypedArray(), box("stco", ints(0, 1, offset)))))))
            // moov(0) is built only for its size, which does not depend on the offset. The real
            // offset is ftyp plus moov plus mdat's 8-byte header, so stco points at the first
            // sample byte.
            return ftyp + moov(ftyp.size + moov(0).size + 8) + box("mdat", ByteArray(samples * sampleSize) { (it % 251).toByte() })
        }

        /**
         * Opens the whole resource and reads 16 KiB at a time until read returns a negative count
         * at end of input. close runs in finally even when open or read throws.
         */
        fun readAll(factory: DataSource.Factory, url: String): ByteArray {
            val source = factory.createDataSource()
            val out = ByteArrayOutputStream()
            try {
                source.open(DataSpec(Uri.parse(url)))
                val buffer = ByteArray(16384)
                while (true) {
                    val n = source.read(buffer, 0, buffer.size)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                }
            } finally {
                source.close()
            }
            return out.toByteArray()
        }
    }
}

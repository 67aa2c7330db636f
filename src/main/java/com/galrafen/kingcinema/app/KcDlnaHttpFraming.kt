/*
 * Reads one HTTP response from a stream and returns its raw bytes, leaving out interim responses.
 * The header block is scanned byte by byte up to CR LF CR LF and then parsed. The body is then
 * framed by chunked encoding, Content-Length, or end of stream. The local helpers line and copy
 * append to the same output buffer, so maximumBytes bounds headers and body together.
 */
package com.galrafen.kingcinema.app

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.FilterInputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.Locale

internal object KcDlnaHttpFraming {
  fun read(source: InputStream, maximumBytes: Int, beforeRead: () -> Unit = {}): ByteArray {
    val input = object : FilterInputStream(source) {
      // beforeRead runs ahead of every source read, and anything it throws aborts parsing.
      override fun read(): Int { beforeRead(); return `in`.read() }

      override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
        beforeRead()
        return `in`.read(bytes, offset, length)
      }
    }
    require(maximumBytes > 0)
    // Each skipped interim response uses one of four passes, and a fifth ends at the throw after
    // the loop.
    repeat(4) {
      val output = ByteArrayOutputStream()
      var window = 0

      while (true) {
        val next = input.read()

        if (next < 0) {
          throw EOFException("dlna_short_http_headers")
        }

        output.write(next)
        // Holds the last four bytes: shl 8 drops the oldest, so CR LF CR LF leaves 0x0d0a0d0a.
        window = (window shl 8) or next

        if (output.size() > 32 * 1024 || output.size() > maximumBytes) {
          throw IllegalStateException("dlna_http_headers_too_large")
        }

        // Headers end with an empty line: CR LF CR LF.
        if (output.size() >= 4 && window == 0x0d0a0d0a) {
          break
        }
      }

      val head = output.toByteArray().toString(StandardCharsets.ISO_8859_1).split("\r\n")
      // "HTTP/1.1 200 OK" gives 200, taken from the second space-separated token.
      val statusCode = head.first().split(' ').getOrNull(1)?.toIntOrNull()
        ?: throw IllegalStateException("dlna_bad_http_status")

      // Interim 1xx responses (other than 101) are skipped and the next response is read.
      if (statusCode in 100..199 && statusCode != 101) {
        return@repeat
      }

      val headers = linkedMapOf<String, MutableList<String>>()

      // Names are lowercased, values are trimmed and repeats are collected in order; lines with no
      // colon or a leading one, such as the split's trailing blanks, are skipped.
      for (line in head.drop(1)) {
        val separator = line.indexOf(':')

        if (separator > 0) {
          headers.getOrPut(line.substring(0, separator).trim().lowercase(Locale.ROOT)) {
            mutableListOf()
          }.add(line.substring(separator + 1).trim())
        }
      }

      // Returns a line without its CR or LF, while also appending the line's raw bytes to output.
      fun line(): String {
        val line = ByteArrayOutputStream()

        while (true) {
          val byte = input.read()

          if (byte < 0) {
            throw EOFException("dlna_short_http_line")
          }

          output.write(byte)

          if (output.size() > maximumBytes || line.size() > 8 * 1024) {
            throw IllegalStateException("dlna_http_line_too_large")
          }

          if (byte == 10) {
            return line.toString(StandardCharsets.ISO_8859_1.name())
          }

          if (byte != 13) {
            line.write(byte)
          }
        }
      }

      // A zero-byte read is treated as an error rather than a retry, so this loop cannot spin.
      fun copy(length: Int) {
        var remaining = length
        val chunk = ByteArray(4096)

        while (remaining > 0) {
          val count = input.read(chunk, 0, minOf(chunk.size, remaining))

          if (count < 0) {
            throw EOFException("dlna_short_http_body")
          }

          if (count == 0) {
            throw IllegalStateException("dlna_empty_http_read")
          }

          if (output.size() + count > maximumBytes) {
            throw IllegalStateException("dlna_http_body_too_large")
          }

          output.write(chunk, 0, count)
          remaining -= count
        }
      }

      // These statuses carry no body, so only the header bytes are returned.
      if (statusCode == 204 || statusCode == 304) {
        return output.toByteArray()
      }

      // Repeated header values are joined, so "gzip, chunked" does not equal "chunked" and is
      // rejected.
      val transferEncoding = headers["transfer-encoding"]?.joinToString(",")?.lowercase(Locale.ROOT)
      if (transferEncoding != null && transferEncoding != "chunked") {
        throw IllegalStateException("dlna_unsupported_transfer_encoding")
      }
      if (transferEncoding == "chunked") {
        while (true) {
          // "1a;x=y" gives 26, and checking the size against the remaining budget keeps toInt
          // below in range.
          val size = line().substringBefore(';').trim().toLongOrNull(16)
            ?: throw IllegalStateException("dlna_bad_http_chunk")

          if (size < 0 || size > maximumBytes - output.size()) {
            throw IllegalStateException("dlna_http_body_too_large")
          }

          if (size == 0L) {
            break
          }

          copy(size.toInt())

          if (line().isNotEmpty()) {
            throw IllegalStateException("dlna_bad_http_chunk_ending")
          }
        }

        // Skip trailer lines up to the terminating empty line.
        while (line().isNotEmpty()) {
        }

        return output.toByteArray()
      }

      // All repeated values must be identical: ["10","10"] is accepted and ["10","12"] is
      // rejected.
      headers["content-length"]?.let { fields ->
        if (fields.distinct().size != 1) {
          throw IllegalStateException("dlna_conflicting_content_length")
        }

        val declaredLength = fields.first().toLongOrNull()
          ?: throw IllegalStateException("dlna_bad_content_length")

        if (declaredLength < 0 || declaredLength > maximumBytes - output.size()) {
          throw IllegalStateException("dlna_http_body_too_large")
        }

        copy(declaredLength.toInt())
        return output.toByteArray()
      }

      // With neither chunked encoding nor a length, the body runs to the end of the stream.
      val bytes = ByteArray(4096)
      while (true) {
        val count = input.read(bytes)

        if (count < 0) {
          break
        }

        if (count == 0) {
          throw IllegalStateException("dlna_empty_http_read")
        }

        if (output.size() + count > maximumBytes) {
          throw IllegalStateException("dlna_http_body_too_large")
        }

        output.write(bytes, 0, count)
      }

      return output.toByteArray()
    }
    throw IllegalStateException("dlna_too_many_interim_responses")
  }
}

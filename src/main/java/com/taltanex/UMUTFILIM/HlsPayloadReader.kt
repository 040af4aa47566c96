/*
 * Reads a whole upstream payload into memory and refuses anything larger than maxBytes.
 */
package com.taltanex.UMUTFILIM

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream

object HlsPayloadReader {
  fun read(input: InputStream, declared: Long, maxBytes: Int): ByteArray {
    if (declared > maxBytes) {
      throw IllegalArgumentException("upstream payload too large")
    }
    // A positive declared length is read exactly into one array; an early end of stream throws
    // instead of returning short data.
    if (declared > 0) {
      val bytes = ByteArray(declared.toInt())
      var offset = 0
      while (offset < bytes.size) {
        val read = input.read(bytes, offset, bytes.size - offset)
        if (read < 0) {
          throw EOFException("incomplete upstream payload")
        }
        offset += read
      }
      return bytes
    }
    val output = ByteArrayOutputStream(32 * 1024)
    val buffer = ByteArray(64 * 1024)
    while (true) {
      val read = input.read(buffer)
      if (read < 0) {
        break
      }
      // Unknown length: with maxBytes 100 and 90 bytes buffered, a read of 11 fails.
      if (read > maxBytes - output.size()) {
        throw IllegalArgumentException("upstream payload exceeded limit")
      }
      output.write(buffer, 0, read)
    }
    return output.toByteArray()
  }
}

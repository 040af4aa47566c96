/*
 * Bounded text helpers: readBounded returns at most limit characters, and anrThreads moves the
 * "main" thread block of a trace to the front, capping the result at 12,000 characters.
 */
package com.taltanex.UMUTFILIM

import java.io.Reader

object NativeDiagnosticText {
  fun readBounded(reader: Reader, limit: Int): String {
    val output = StringBuilder()
    val buffer = CharArray(minOf(4096, limit))
    while (output.length < limit) {
      val read = reader.read(buffer, 0, minOf(buffer.size, limit - output.length))
      if (read <= 0) break
      output.appendRange(buffer, 0, read)
    }
    return output.toString()
  }

  fun anrThreads(trace: String): String {
    val main = Regex("""(?m)^"main"[^\n]*""").find(trace) ?: return trace.take(12_000)
    // The main block ends at the first blank line after its header, or at the end of the trace.
    val end = trace.indexOf("\n\n", main.range.first).let { if (it < 0) trace.length else it }
    return "${trace.substring(main.range.first, end)}\n\n${trace.removeRange(main.range.first, end)}".take(12_000)
  }
}

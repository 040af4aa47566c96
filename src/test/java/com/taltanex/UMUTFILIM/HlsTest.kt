/*
 * Tests the preload cache and the payload reader. The cache holds downloaded segment bytes per
 * owner under a byte cap and a time limit. The reader reads a whole body from a stream that may
 * return only a few bytes per read. The cache's clock is the field now, so each test drives expiry
 * by assigning it.
 */
package com.taltanex.UMUTFILIM

import java.io.ByteArrayInputStream
import java.io.EOFException
import java.io.InputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class HlsTest {
  private var now = 0L
  private val cache = HlsPreloadCache(maxBytes = 10, ttlMs = 1000, clock = { now })
  private val player = Any()
  private val other = Any()

  @Test
  fun cacheKeepsBytesWithinTheCapAndGivesThemAtMostTwice() {
    assertTrue(cache.put(player, "a.ts", ByteArray(4)))
    assertTrue(cache.put(player, "b.ts", ByteArray(4)))
    // Putting b.ts again replaces its 4 bytes with 3, so the count is 4 + 3 = 7.
    assertTrue(cache.put(player, "b.ts", ByteArray(3)))
    assertEquals(7, cache.byteCount)
    assertTrue(cache.put(other, "c.ts", ByteArray(5)))
    // Adding 5 bytes would make 12, over the cap of 10, so a.ts, the least recently put, is
    // dropped, leaving 3 + 5 = 8.
    assertFalse(cache.contains(player, "a.ts"))
    // An entry larger than the whole cap is refused and evicts nothing.
    assertFalse(cache.put(player, "big.ts", ByteArray(11)))
    assertEquals(8, cache.byteCount)

    assertEquals(3, cache.take(player, "b.ts")!!.size)
    assertEquals(3, cache.take(player, "b.ts")!!.size)
    // Each entry can be taken twice, and the third take returns null.
    assertNull(cache.take(player, "b.ts"))
  }

  @Test
  fun cacheEntriesExpireAndClearByOwner() {
    cache.put(player, "a.ts", ByteArray(2))
    now = 500
    cache.put(other, "b.ts", ByteArray(2))
    now = 1000
    // a.ts was put at 0 with a ttl of 1000, so it counts as expired at exactly 1000. b.ts, 500
    // old, remains.
    assertFalse(cache.contains(player, "a.ts"))
    assertTrue(cache.contains(other, "b.ts"))
    cache.put(player, "c.ts", ByteArray(2))
    cache.clear(other)
    assertEquals(listOf(true, false), listOf(cache.contains(player, "c.ts"), cache.contains(other, "b.ts")))
    cache.clear()
    assertEquals(0, cache.byteCount)
  }

  /** Gives at most three bytes a read, as a network stream may. */
  private fun trickle(size: Int): InputStream = object : ByteArrayInputStream(ByteArray(size) { it.toByte() }) {
    override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 3))
  }

  @Test
  fun readerReadsWholePayloadsWithinTheLimit() {
    assertArrayEquals(ByteArray(10) { it.toByte() }, HlsPayloadReader.read(trickle(10), 10, 10))
    // A length of -1 reads to the end of the stream, here 70,000 bytes under an 80,000 limit.
    assertEquals(70_000, HlsPayloadReader.read(ByteArrayInputStream(ByteArray(70_000)), -1, 80_000).size)
    assertThrows(EOFException::class.java) { HlsPayloadReader.read(trickle(5), 10, 10) }
    assertThrows(IllegalArgumentException::class.java) { HlsPayloadReader.read(trickle(5), 11, 10) }
    // A declared length above the limit, or a stream longer than the limit, throws
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException::class.java) { HlsPayloadReader.read(trickle(11), 0, 10) }
  }
}

/*
 * Entries are keyed by owner plus identity, kept in insertion order and share one byte budget.
 * Every public call except clear first drops expired entries, and put evicts the oldest entries
 * until the new bytes fit.
 */
package com.taltanex.UMUTFILIM

/** Memory-only cache of preloaded bytes; each entry expires after ttlMs and may be taken a limited number of times. */
class HlsPreloadCache(
  private val maxBytes: Int,
  private val ttlMs: Long,
  private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) {
  private data class Key(val owner: Any, val identity: String)

  // uses starts at 2, so take returns the same bytes twice before the entry is removed.
  private data class Entry(val bytes: ByteArray, val expiresAt: Long, var uses: Int = 2)

  private val entries = linkedMapOf<Key, Entry>()
  @Volatile var byteCount: Int = 0
    private set

  @Synchronized
  fun put(owner: Any, identity: String, bytes: ByteArray): Boolean {
    evictExpired()
    val key = Key(owner, identity)
    remove(key)
    if (bytes.size > maxBytes) {
      return false
    }
    // Oldest first: with maxBytes 10 holding entries of 4 and 5 bytes, putting 3 bytes evicts the
    // 4-byte entry (9+3>10, then 5+3 fits).
    while (byteCount + bytes.size > maxBytes) {
      remove(entries.keys.first())
    }
    entries[key] = Entry(bytes, clock() + ttlMs)
    byteCount += bytes.size
    return true
  }

  @Synchronized
  fun contains(owner: Any, identity: String): Boolean {
    evictExpired()
    return entries.containsKey(Key(owner, identity))
  }

  @Synchronized
  fun take(owner: Any, identity: String): ByteArray? {
    evictExpired()
    val key = Key(owner, identity)
    val entry = entries[key] ?: return null
    entry.uses -= 1
    if (entry.uses <= 0) {
      remove(key)
    }
    return entry.bytes
  }

  @Synchronized
  fun evictExpired() {
    val now = clock()
    // filterValues builds a separate map first, so removing keys does not modify the map being
    // iterated.
    entries.filterValues { it.expiresAt <= now }.keys.forEach(::remove)
  }

  @Synchronized
  fun clear(owner: Any) {
    entries.keys.filter { it.owner === owner }.forEach(::remove)
  }

  @Synchronized
  fun clear() {
    entries.clear()
    byteCount = 0
  }

  private fun remove(key: Key) {
    byteCount -= entries.remove(key)?.bytes?.size ?: 0
  }
}

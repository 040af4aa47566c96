/*
 * Plays the Dart end of a MainActivity's Flutter engine. It records each call Android sends toward
 * Dart and makes calls into Android channels, collecting the replies in a list. Replies posted to
 * the main handler only land once the main looper runs, and waitFor is what runs it.
 */
package com.taltanex.UMUTFILIM

import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.shadows.ShadowLooper

/** The Dart side of the stand-in engine that an activity's Flutter fragment owns. */
class Dart(val messenger: BinaryMessenger) {
  /**
   * The fragment must already be attached under the tag flutter_fragment, so the activity has to
   * be created first or the cast fails.
   */
  constructor(activity: FlutterFragmentActivity) : this(
    (activity.supportFragmentManager.findFragmentByTag("flutter_fragment") as FlutterFragment).flutterEngine!!
      .dartExecutor.binaryMessenger,
  )

  val received = mutableListOf<Pair<String, MethodCall>>()

  init {
    messenger.toDart = { channel, call -> received += channel to call }
  }

  /** Calls [method] as Dart would; the answers arrive in the list: a value, or "error:<code>". */
  fun send(channel: String, method: String, arguments: Any? = null): List<Any?> {
    val answers = mutableListOf<Any?>()
    messenger.callFromDart(channel, method, arguments, object : MethodChannel.Result {
      override fun success(result: Any?) { answers += result }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += "error:$errorCode" }
      override fun notImplemented() { answers += "notImplemented" }
    })
    // The list may still be empty here, because replies posted through the main handler arrive
    // only when the looper is idled.
    return answers
  }

  /** Sends [method] and waits for its one answer. */
  fun call(channel: String, method: String, arguments: Any? = null): Any? =
    send(channel, method, arguments).also { answers -> waitFor { answers.isNotEmpty() } }.single()
}

fun waitFor(condition: () -> Boolean) {
  val end = System.currentTimeMillis() + 5000
  while (true) {
    ShadowLooper.idleMainLooper()
    if (condition()) return
    // Gives up after five seconds. Between checks it sleeps 5 ms so that background workers can
    // finish.
    check(System.currentTimeMillis() < end) { "timed out" }
    Thread.sleep(5)
  }
}

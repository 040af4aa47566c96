/*
 * Drives the native diagnostics store through MainActivity's channel and through fresh store
 * instances. It checks how Java exceptions, native crash and ANR tombstone files, system exit
 * records and a legacy crash preference become pending events. Each test writes its inputs into
 * the store's no-backup folders and then reads events back with pending, which waits on the main
 * looper. restart builds a second store on the same files to show what persists across process
 * starts, such as acknowledged ids and migrated records.
 */
package com.taltanex.UMUTFILIM

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.Process
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
  private val app = RuntimeEnvironment.getApplication() as UmutApplication
  /**
   * Setting up the activity configures its engine, which joins the channel to the application's
   * store.
   */
  private val main = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val dart = Dart(main.get())
  private val tombstones = File(app.noBackupFilesDir, "native-tombstones").apply { mkdirs() }
  private val now = System.currentTimeMillis()

  @Suppress("UNCHECKED_CAST")
  private fun pending() = dart.call(MainActivity.DIAGNOSTICS_CHANNEL, "pending") as List<Map<String, Any?>>

  private fun bySource(source: String, events: List<Map<String, Any?>> = pending()) =
    events.filter { it["native_source"] == source }

  /**
   * A new store on the same files shows only what was saved to disk. Its version and build match
   * the context embedded in nativeBody.
   */
  private fun restart(): List<Map<String, Any?>> {
    var events: List<Map<String, Any?>>? = null
    NativeDiagnosticStore(app, "1.2.3", 260).apply { start() }.pending { events = it }
    waitFor { events != null }
    return events!!
  }

  /**
   * Writes a tombstone with a separator line, a crash time with milliseconds and zone offset, and
   * a pid line naming this package.
   */
  private fun tombstone(name: String, pid: Int, time: Long, body: String) = File(tombstones, name).apply {
    val crashTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(Date(time))
    writeText("*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***\nCrash time: '$crashTime'\npid: $pid, tid: $pid, name: main  >>> com.taltanex.UMUTFILIM <<<\n$body")
  }

  /**
   * A native abort with a backtrace and an embedded umut context block whose user and page differ
   * from those the tests set over the channel.
   */
  private val nativeBody = """signal 6 (SIGABRT), code -6 (SI_TKILL), fault addr 0x0
Abort message: 'assert failed'

backtrace:
    #00 pc 0001 libflutter.so

umut context:
{"user_id":7,"page":"player","app_version":"1.2.3","build_number":260}

"""

  /**
   * A thread dump in which main is not the first thread, so the ANR event has to pick main's block
   * for its stack.
   */
  private val anrBody = """
--- --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---
"Thread-2" prio=5 tid=9 Waiting
  at a.b(c.java:1)

"main" prio=5 tid=1 Blocked
  at d.e(f.java:2)

+++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++
"""

  @Test
  fun channelStoresContextListsAcknowledgesAndNotifies() {
    // The string user_id 9 comes back as the long 9 on the Java event.
    assertNull(dart.call(MainActivity.DIAGNOSTICS_CHANNEL, "setContext", mapOf("user_id" to "9", "page" to "home")))
    app.nativeDiagnostics.recordJava(Thread.currentThread(), RuntimeException("x"))
    val java = bySource("android_uncaught_exception").single()
    assertEquals(9L, java["user_id"])
    assertEquals("home", java["page"])

    val file = tombstone("1.native.xcrash", 4242, now, nativeBody)
    val id = bySource("android_xcrash").single()["native_report_id"]
    // Acknowledging answers null for a known id and an unknown one alike, and it deletes the
    // acknowledged tombstone.
    assertNull(dart.call(MainActivity.DIAGNOSTICS_CHANNEL, "acknowledge", mapOf("id" to id)))
    assertNull(dart.call(MainActivity.DIAGNOSTICS_CHANNEL, "acknowledge", mapOf("id" to "unknown")))
    assertFalse(file.exists())
    tombstone(file.name, 4242, now, nativeBody)
    // The file is written again under the same name, yet a new store lists nothing, so the
    // acknowledged report id is remembered on disk.
    assertTrue(bySource("android_xcrash", restart()).isEmpty())

    // Calling the hook directly must reach Dart as an onPending call by way of the main handler.
    app.nativeDiagnostics.onPending!!.invoke()
    waitFor { dart.received.any { it.second.method == "onPending" } }
  }

  @Test
  fun nativeAndAnrReportsBecomeOneEventEachAndAFailedParseIsRetried() {
    dart.call(MainActivity.DIAGNOSTICS_CHANNEL, "setContext", mapOf("user_id" to 5, "page" to "live"))
    tombstone("1.native.xcrash", 4242, now, nativeBody)
    tombstone("2.anr.xcrash", Process.myPid(), now + 1000, anrBody)
    // A directory carrying the tombstone naming cannot be read. It yields no event and does not
    // stop the other two files.
    File(tombstones, "3.native.xcrash").mkdir()
    bySource("android_xcrash").let { events -> assertEquals(2, events.size) }

    val native = bySource("android_xcrash").single { it["issue_type"] == "crash" }
    assertEquals("assert failed", native["message"])
    // The native event takes user 7 and page player from the tombstone's embedded context, while
    // the ANR event takes user 5 from the channel context.
    assertEquals(7L, native["user_id"])
    assertEquals("player", native["page"])
    assertEquals("6 (SIGABRT)", (native["native_details"] as Map<*, *>)["signal"])
    assertTrue((native["stack"] as String).contains("libflutter.so"))

    val anr = bySource("android_xcrash").single { it["issue_type"] == "hang" }
    assertEquals("Android无响应（ANR）", anr["title"])
    assertEquals(5L, anr["user_id"])
    assertTrue((anr["stack"] as String).startsWith("\"main\" prio=5"))

    File(tombstones, "3.native.xcrash").delete()
    tombstone("3.native.xcrash", 4243, now, nativeBody)
    // Once a readable file replaces the directory, the same name parses, which shows the failed
    // name was not marked done.
    assertEquals(3, bySource("android_xcrash").size)
  }

  @Test
  fun systemExitsAreClassifiedRememberedOrMerged() {
    val manager = shadowOf(app.getSystemService(ActivityManager::class.java))
    fun exit(pid: Int, reason: Int, time: Long, summary: String? = null) = manager.addApplicationExitInfo(
      ApplicationExitInfoBuilder.newBuilder().setPid(pid).setReason(reason).setTimestamp(time).setStatus(11)
        .setProcessStateSummary(summary?.toByteArray()).build(),
    )
    tombstone("2.anr.xcrash", 77, now + 1000, anrBody)
    // Only this native crash should surface, and its process-state summary supplies user_id 12.
    exit(31, ApplicationExitInfo.REASON_CRASH_NATIVE, now + 100, """{"s":"other","u":12}""")
    exit(32, ApplicationExitInfo.REASON_USER_REQUESTED, now + 200)
    exit(33, ApplicationExitInfo.REASON_LOW_MEMORY, now - 60_000)
    exit(77, ApplicationExitInfo.REASON_ANR, now + 4000)

    val exits = bySource("android_application_exit_info")
    // Neither the user-requested exit nor the low-memory exit becomes an event.
    assertEquals(listOf(31), exits.map { (it["native_details"] as Map<*, *>)["pid"] })
    assertEquals("Android底层崩溃", exits.single()["title"])
    assertEquals(12L, exits.single()["user_id"])
    // The ANR exit for pid 77 is folded into the ANR tombstone with the same pid, adding
    // exit_reason, instead of being listed on its own.
    val merged = bySource("android_xcrash").single()["native_details"] as Map<*, *>
    assertEquals(ApplicationExitInfo.REASON_ANR, merged["exit_reason"])
    assertEquals(77, merged["pid"])
  }

  @Test
  fun legacyCrashMigratesOnceAndADamagedJournalIsSetAside() {
    val legacy = app.getSharedPreferences("umut_native_crash", 0)
    legacy.edit().putString("stack", "java.lang.Error: old\n\tat a.b(c.kt:1)").putLong("timestamp", 1000).commit()
    // The first restart migrates the saved stack. The second shows it is not migrated again:
    // exactly one event remains and the preferences are empty.
    restart()
    val events = bySource("android_uncaught_exception", restart())
    assertEquals("java.lang.Error: old", events.single()["message"])
    assertTrue(legacy.all.isEmpty())

    File(app.noBackupFilesDir, "native-diagnostics-v2.json").writeText("{damaged")
    // An unparsable journal yields no events, and a file with the damaged prefix is kept beside
    // it.
    assertTrue(restart().isEmpty())
    assertTrue(app.noBackupFilesDir.list()!!.any { it.startsWith("native-diagnostics-damaged-") })
  }

  @Test
  fun exportCopiesTheSnapshotToTheChosenDocument() {
    val snapshot = File(app.cacheDir, "diagnostic_exports").apply { mkdirs() }.resolve("log.txt")
    snapshot.writeText("diagnostic log")
    val answers = dart.send(MainActivity.DIAGNOSTICS_CHANNEL, "export", mapOf("path" to snapshot.path))
    // Export opens a create-document picker titled with the snapshot's file name.
    val picker = shadowOf(main.get()).nextStartedActivityForResult.intent
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
    assertEquals("log.txt", picker.getStringExtra(Intent.EXTRA_TITLE))
    val written = File(app.filesDir, "chosen.txt")
    val documents = object : ContentProvider() {
      override fun openFile(uri: Uri, mode: String) =
        ParcelFileDescriptor.open(written, ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)
      override fun onCreate() = true
      override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
      override fun getType(u: Uri) = null
      override fun insert(u: Uri, v: ContentValues?) = null
      override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
      override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
    // Registers a provider under the authority documents whose openFile writes into a local file,
    // so the copy can be read back.
    documents.attachInfo(app, ProviderInfo().apply { authority = "documents" })
    ShadowContentResolver.registerProviderInternal("documents", documents)
    shadowOf(main.get()).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://documents/log.txt")))
    waitFor { answers.isNotEmpty() }
    assertEquals(listOf(true), answers)
    assertEquals("diagnostic log", written.readText())
  }

  @Test
  fun exportAnswersCancelBadPathBusyAndClosedScreen() {
    val snapshot = File(app.cacheDir, "diagnostic_exports").apply { mkdirs() }.resolve("log.txt")
    snapshot.writeText("diagnostic log")
    val export = mapOf("path" to snapshot.path)
    val outside = mapOf("path" to File(app.cacheDir, "log.txt").apply { writeText("x") }.path)
    // A file directly in the cache folder, not under diagnostic_exports, is refused.
    assertEquals("error:invalid_export_path", dart.call(MainActivity.DIAGNOSTICS_CHANNEL, "export", outside))

    val cancelled = dart.send(MainActivity.DIAGNOSTICS_CHANNEL, "export", export)
    val picker = shadowOf(main.get()).nextStartedActivityForResult.intent
    // A second export while the picker is open is refused as busy. The first one, once cancelled,
    // answers false.
    assertEquals("error:export_busy", dart.call(MainActivity.DIAGNOSTICS_CHANNEL, "export", export))
    shadowOf(main.get()).receiveResult(picker, Activity.RESULT_CANCELED, null)
    assertEquals(listOf(false), cancelled)

    val interrupted = dart.send(MainActivity.DIAGNOSTICS_CHANNEL, "export", export)
    // Destroying the screen while a picker is open answers the waiting export with
    // export_interrupted.
    main.pause().stop().destroy()
    assertEquals(listOf("error:export_interrupted"), interrupted)
  }
}

/*
 * Checks that after the application's onCreate, an uncaught exception on a worker thread is saved
 * to the diagnostics journal as a pending crash event and still reaches the handler installed
 * before it.
 */
package com.taltanex.UMUTFILIM

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun uncaughtExceptionIsJournaledThenHandedToTheEarlierHandler() {
    val app = RuntimeEnvironment.getApplication() as UmutApplication
    val handedOn = mutableListOf<Throwable>()
    val original = Thread.getDefaultUncaughtExceptionHandler()
    // Installed before onCreate so the application has an earlier handler to pass errors on to;
    // the finally block restores the real one.
    Thread.setDefaultUncaughtExceptionHandler { _, error -> handedOn += error }
    try {
      app.onCreate()
      Thread({ throw IllegalStateException("boom") }, "worker-1").apply { start(); join() }
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(original)
    }
    assertEquals("boom", handedOn.single().message)
    val journal = JSONObject(File(app.noBackupFilesDir, "native-diagnostics-v2.json").readText())
    val event = journal.getJSONArray("pending").getJSONObject(0)
    assertEquals("crash", event.getString("issue_type"))
    assertEquals("worker-1", event.getString("thread"))
    assertEquals("java.lang.IllegalStateException: boom", event.getString("message"))
    // The throwing lambda is compiled inside this class, so its stack frame names it.
    assertTrue(event.getString("stack").contains("AppStartTest"))
  }
}

package com.taltanex.UMUTFILIM

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun flutterGetsPendingDiagnosticsThroughTheChannel() {
    val app = RuntimeEnvironment.getApplication() as UmutApplication
    val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    app.nativeDiagnostics.recordJava(Thread.currentThread(), IllegalStateException("boom"))
    val events = dart.call(MainActivity.DIAGNOSTICS_CHANNEL, "pending") as List<*>
    assertEquals("java.lang.IllegalStateException: boom", (events.single() as Map<*, *>)["message"])
  }
}

/*
 * Checks three things on a real MainActivity. Flutter reads recorded diagnostics over the channel.
 * A splash image covers the Flutter view until the first frame and returns whenever the view is
 * rebuilt. The WeChat plugin is registered with the engine.
 */
package com.taltanex.UMUTFILIM

import android.view.ViewGroup
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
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

  @Test
  fun splashCoversFlutterUntilTheFirstFrameAndThePluginIsJoined() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
    val fragment = controller.get().supportFragmentManager.findFragmentByTag("flutter_fragment")!!
    assertTrue(fragment is StartupFlutterFragment)
    // The splash is the last child of the fragment's root view, so it is drawn above the Flutter
    // content.
    val splashShown = { ((fragment.requireView() as ViewGroup).let { it.getChildAt(it.childCount - 1) }) is ImageView }
    assertTrue(splashShown())
    controller.visible()
    // Making the activity visible lets Flutter render its first frame, after which the splash is
    // removed.
    waitFor { !splashShown() }
    controller.get().supportFragmentManager.beginTransaction().detach(fragment).commitNow()
    controller.get().supportFragmentManager.beginTransaction().attach(fragment).commitNow()
    // Detaching and attaching rebuild the fragment's view, and the new view starts covered again.
    assertTrue(splashShown())

    assertNotNull(WechatContractPlugin.methodChannel)
    // The channel is reached through the class rather than an instance. The contract-with-pay
    // method answers NOT_SUPPORTED.
    assertEquals("error:NOT_SUPPORTED", Dart(controller.get()).call(WechatContractPlugin.CHANNEL_NAME, "startContractWithPay"))
  }
}

/*
 * Exercises the consent screen shown before MainActivity. It covers declining and accepting on
 * first run, forwarding at once after consent, and passing deep links through to Flutter. It also
 * covers reading consent saved in the Flutter GetStorage file and opening the two agreement texts.
 * Agreement pages are fetched over https, which PolicyServer answers from a map, with a latch that
 * can hold a response back.
 */
package com.taltanex.UMUTFILIM

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.CountDownLatch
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

@RunWith(RobolectricTestRunner::class)
class PrivacyGateTest {
  private val app = RuntimeEnvironment.getApplication()
  private val prefs = app.getSharedPreferences(PrivacyGateActivity.PREFS_NAME, 0)

  /**
   * By default it launches the way the home screen does, with the package's launch intent.
   */
  private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
    Robolectric.buildActivity(PrivacyGateActivity::class.java, intent).setup().get()

  @Test
  fun firstRunShowsConsentAndAcceptOpensMainInANewTask() {
    val gate = launch()
    assertTrue(texts(gate).any { it.contains("《服务协议》《隐私政策》了解详细信息") })
    find(gate, "暂不同意").performClick()
    // Declining finishes the gate.
    assertTrue(gate.isFinishing)

    val accepting = launch()
    find(accepting, "同意并接受").performClick()
    assertTrue(prefs.getBoolean(PrivacyGateActivity.CONSENT_KEY, false))
    val started = shadowOf(accepting).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component!!.className)
    // Main starts as a fresh task replacing the gate's, with exactly these two flags.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags)
    assertTrue(accepting.isFinishing)
  }

  @Test
  fun consentedRelaunchForwardsAtOnceAndTheDeepLinkReachesFlutter() {
    prefs.edit().putBoolean(PrivacyGateActivity.CONSENT_KEY, true).commit()
    // With consent saved, a launcher start goes straight on and asks for the running app to come
    // to the front.
    val relaunch = shadowOf(launch()).nextStartedActivity
    assertEquals("com.taltanex.UMUTFILIM.PIP_RETURN_TO_APP", relaunch.action)
    assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)

    val link = "umutfilim://movie/42?from=share"
    val forwarded = shadowOf(launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))).nextStartedActivity
    assertEquals(link, forwarded.getStringExtra(PrivacyGateActivity.EXTRA_DEEP_LINK))
    // The link moves into EXTRA_DEEP_LINK, leaving no data or action on the forwarded intent.
    assertNull(forwarded.data)
    assertNull(forwarded.action)
    val main = Robolectric.buildActivity(MainActivity::class.java, forwarded).setup()
    val dart = Dart(main.get())
    // MainActivity returns the link from the extra when Dart asks for initialLink.
    assertEquals(link, dart.call(MainActivity.DIAGNOSTICS_CHANNEL, "initialLink"))
    main.newIntent(Intent().putExtra(PrivacyGateActivity.EXTRA_DEEP_LINK, "umutfilim://movie/7"))
    // A new intent is pushed to Dart as onDeepLink, and it is the only call Dart received.
    assertEquals("onDeepLink" to "umutfilim://movie/7", dart.received.single().second.let { it.method to it.arguments })
  }

  @Test
  fun getStorageConsentCountsOnlyWhenTheFlagIsTrue() {
    val storage = File(app.filesDir, "GetStorage.gs")
    for (content in listOf("""{"agree_privacy": false}""", """{"theme":"dark"}""")) {
      storage.writeText(content)
      // A false flag and a missing one both count as no consent.
      assertFalse(PrivacyGateActivity.hasConsent(app))
    }
    // Spaces around the colon still match.
    storage.writeText("""{"theme":"dark","agree_privacy" : true}""")
    assertTrue(PrivacyGateActivity.hasConsent(app))
    storage.delete()
    // The file is gone, yet the gate's own preference is now true, so a true flag was copied into
    // it.
    assertTrue(prefs.getBoolean(PrivacyGateActivity.CONSENT_KEY, false))
  }

  @Test
  fun agreementViewerShowsTheBodyOrTheFailureAndBackDropsALateAnswer() {
    // Assigning here is the first use of PolicyServer, so its URL handler is installed before any
    // page is fetched.
    PolicyServer.pages["https://policy.example/fuwu.html"] =
      200 to "<html><head><title>x</title></head><body><p>第一条 服务内容</p></body></html>"
    PolicyServer.pages["https://policy.example/yinsi.html"] = 503 to "down"
    val gate = launch()
    openLink(gate, "《服务协议》")
    assertTrue(texts(gate).contains("服务协议"))
    // The title shows at once, while the body arrives from the background fetch with the HTML
    // markup gone.
    waitFor { texts(gate).contains("第一条 服务内容") }

    gate.onBackPressed()
    openLink(gate, "《隐私政策》")
    assertTrue(texts(gate).contains("隐私政策"))
    // A 503 answer shows the load-failure message instead of the body.
    waitFor { texts(gate).contains("协议内容加载失败，请检查网络后重试。") }

    // A closed latch holds the next connection inside connect.
    PolicyServer.gate = CountDownLatch(1)
    gate.onBackPressed()
    openLink(gate, "《服务协议》")
    val loading = find(gate, "正在加载…")
    gate.onBackPressed()
    PolicyServer.gate.countDown()
    // Gives the released fetch time to finish before the check.
    Thread.sleep(200)
    waitFor { texts(gate).any { it.startsWith("请你务必审慎阅读") } }
    // After back, the late answer is dropped: the consent text shows again and the detached
    // loading view keeps its placeholder.
    assertEquals("正在加载…", loading.text.toString())
  }

  private fun openLink(activity: Activity, label: String) {
    val agreement = views(activity.window.decorView).filterIsInstance<TextView>().first { it.text.contains(label) }
    val text = agreement.text as Spanned
    // Clicks the span covering exactly the label, as a tap on that link would.
    text.getSpans(0, text.length, ClickableSpan::class.java)
      .first { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) == label }
      .onClick(agreement)
  }

  private fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

  private fun texts(activity: Activity) = views(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString().trim() }

  private fun find(activity: Activity, prefix: String) =
    views(activity.window.decorView).filterIsInstance<TextView>().first { it.text.startsWith(prefix) }
}

/** Stands in for the policy web server: https URLs are answered from [pages], never fetched. */
object PolicyServer {
  val pages = HashMap<String, Pair<Int, String>>()
  @Volatile var gate = CountDownLatch(0)

  init {
    // The JVM accepts this factory only once. Returning null for other protocols keeps their
    // built-in handlers.
    URL.setURLStreamHandlerFactory { protocol ->
      if (protocol != "https") null else object : URLStreamHandler() {
        override fun openConnection(url: URL) = object : HttpURLConnection(url) {
          override fun connect() = gate.await()
          override fun disconnect() {}
          override fun usingProxy() = false
          // connect waits on the latch first, and an unknown URL reads as 404.
          override fun getResponseCode(): Int = connect().let { pages[url.toString()]?.first ?: 404 }
          override fun getInputStream() = ByteArrayInputStream(pages[url.toString()]!!.second.toByteArray())
        }
      }
    }
  }
}

/*
 * Tests WechatContractPlugin's channel methods and the WeChat and Douyin entry activities against
 * the WeChatApp helper. Channel calls go through a MainActivity's engine, and contract results
 * come back to Dart as onContractResult calls. The pending contract context, made of the order and
 * contract code, is reached through top-level functions rather than an instance, so it is cleared
 * before each test. refuseSends swaps the plugin's SDK for one whose sends fail, to reach the
 * failure paths.
 */
package com.taltanex.UMUTFILIM

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.taltanex.UMUTFILIM.dyapi.DouYinEntryActivity
import com.taltanex.UMUTFILIM.wxapi.WXContractLaunchActivity
import com.taltanex.UMUTFILIM.wxapi.WXEntryActivity
import com.taltanex.UMUTFILIM.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeChatTest {
  private val app = RuntimeEnvironment.getApplication()
  private val weChat = WeChatApp(app)
  private val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
  private val contract = mapOf(
    "order_sn" to "SN1", "contract_code" to "C1", "pre_entrustweb_id" to "P1",
    "mini_program_username" to "gh_sign", "mini_program_path" to "pages/sign?pre_entrustweb_id=P1",
  )

  init {
    // Without this, an order left pending by another test would change the results here.
    clearPendingContractContext()
  }

  private fun call(method: String, arguments: Map<String, Any?> = emptyMap()) =
    dart.call(WechatContractPlugin.CHANNEL_NAME, method, arguments)

  private fun contractResults() = dart.received.filter { it.second.method == "onContractResult" }.map { it.second.arguments as Map<*, *> }

  /** WeChat takes no request: the plugin's SDK answers false to each send. */
  private fun refuseSends() {
    val plugin = dart.messenger.handlers.getValue(WechatContractPlugin.CHANNEL_NAME)
    // The SDK sits in a private field, so it is swapped by reflection. Every call except sendReq
    // still reaches the real SDK, so WeChat still looks installed.
    val field = WechatContractPlugin::class.java.getDeclaredField("wxApi").apply { isAccessible = true }
    val sdk = field.get(plugin) as IWXAPI
    field.set(plugin, Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
      if (method.name == "sendReq") false else method.invoke(sdk, *args.orEmpty())
    })
  }

  /**
   * Only onCreate runs; the tests check what that step started or finished.
   */
  private fun <T : Activity> start(type: Class<T>, intent: Intent) = Robolectric.buildActivity(type, intent).create().get()

  @Test
  fun openMiniProgramSendsTheTrimmedLaunchToWeChat() {
    val args = mapOf("mini_program_username" to " gh_abc ", "mini_program_path" to " pages/live?id=1 ")
    // A missing path is rejected before the installed check, since this answers INVALID_ARGS while
    // WeChat is absent.
    assertEquals("error:INVALID_ARGS", call("openMiniProgram", mapOf("mini_program_username" to "gh_abc")))
    assertEquals("error:WECHAT_NOT_INSTALLED", call("openMiniProgram", args))
    weChat.install()
    assertEquals(true, call("openMiniProgram", args))
    // The trimmed username and path arrive as the second and third request arguments.
    assertEquals("launchWXMiniprogram" to listOf("YOUR_WECHAT_APP_ID", "gh_abc", "pages/live?id=1", "0", ""), weChat.requests.single())
    refuseSends()
    assertEquals("error:SEND_FAILED", call("openMiniProgram", args))
  }

  @Test
  fun startContractKeepsThePendingOrderAndReportsASendFailure() {
    weChat.install()
    assertEquals(true, call("startContract", contract))
    assertEquals(listOf("gh_sign", "pages/sign?pre_entrustweb_id=P1"), weChat.requests.single().second.subList(1, 3))
    // A sent request leaves its order pending, and a later WeChat response is reported with it.
    assertEquals("SN1", getPendingOrderSn())
    refuseSends()
    assertEquals("error:SEND_FAILED", call("startContract", contract))
    val failure = contractResults().single()
    // The failure also reaches Dart as one onContractResult with code -1 and the order's
    // identifiers.
    assertEquals(listOf(-1, "发起签约失败", "SN1", "C1", "P1"), listOf("code", "message", "orderSn", "contractCode", "preEntrustwebId").map(failure::get))
    assertEquals("error:INVALID_PARAMS", call("startContract", contract - "order_sn" - "mini_program_path"))
    // After the invalid call, no order is pending.
    assertNull(getPendingOrderSn())
  }

  @Test
  fun appEntrustAndUnsupportedCalls() {
    assertEquals("error:INVALID_ARGS", call("startAppEntrust", contract - "mini_program_username"))
    assertEquals("error:WECHAT_NOT_INSTALLED", call("startAppEntrust", contract))
    weChat.install()
    assertEquals(true, call("startAppEntrust", contract))
    // App entrust sends without reporting a result or keeping a pending context.
    assertTrue(contractResults().isEmpty() && !hasPendingContractContext())
    // Unknown methods answer notImplemented.
    assertEquals("notImplemented", call("pay"))
  }

  @Test
  fun openContractUrlSendsTheDecodedIdAsABusinessWebview() {
    weChat.install()
    assertEquals("error:INVALID_ARGS", call("openContractUrl"))
    // A contract URL without pre_entrustweb_id is rejected.
    assertEquals("error:INVALID_ARGS", call("openContractUrl", mapOf("contractUrl" to "https://pay.example/sign?x=1")))
    assertEquals(true, call("openContractUrl", mapOf("contractUrl" to "https://pay.example/sign?pre_entrustweb_id=a%2Bb%3D")))
    val (path, args) = weChat.requests.single()
    assertEquals("openBusinessWebview", path)
    // The id is percent-decoded, a%2Bb%3D to a+b=, and sent as a JSON argument.
    assertTrue(args.any { it == """{"pre_entrustweb_id":"a+b="}""" })
  }

  @Test
  fun contractResponseReachesFlutterOnceThenCallbacksAreForwarded() {
    weChat.install()
    call("startContract", contract)
    val response = Bundle().also { WXLaunchMiniProgram.Resp().apply { errCode = 0; extMsg = """{"contract_id":"W9"}""" }.toBundle(it) }
    val entry = start(WXEntryActivity::class.java, weChat.callback(".wxapi.WXEntryActivity", response))
    val result = contractResults().single()
    // Code 0 gives the accepted message. contract_id comes from the extMsg JSON and orderSn from
    // the pending order.
    assertEquals(listOf(0, "微信已受理，请稍候确认签约结果", "SN1", "W9"), listOf("code", "message", "orderSn", "contract_id").map(result::get))
    // Reporting consumes the pending context and closes the entry screen.
    assertTrue(entry.isFinishing && !hasPendingContractContext())

    val again = start(WXEntryActivity::class.java, weChat.callback(".wxapi.WXEntryActivity", response))
    val forwarded = shadowOf(again).nextStartedActivity
    assertEquals(PrivacyGateActivity::class.java.name, forwarded.component!!.className)
    // With nothing pending, the same response is not reported but handed on to the privacy gate
    // inside KEY_FLUWX_EXTRA.
    assertTrue(forwarded.hasExtra("KEY_FLUWX_EXTRA"))

    setPendingContractCode("C2")
    val webview = Bundle().also { WXOpenBusinessWebview.Resp().apply { errCode = -2; businessType = 12; resultInfo = "{}" }.toBundle(it) }
    start(WXPayEntryActivity::class.java, weChat.callback(".wxapi.WXPayEntryActivity", webview))
    // A business webview response through the pay entry reports code -2 as a cancel, with the
    // pending contract code and the business type.
    assertEquals(listOf(-2, "用户取消", "C2", 12), listOf("code", "message", "contractCode", "businessType").map(contractResults().last()::get))
  }

  @Test
  fun sportLiveLinkOpensMainAndOtherIntentsGoToMainWithConsent() {
    weChat.install()
    val link = "umutfilim://sport/live?match_id=9"
    val launch = Bundle().also { LaunchFromWX.Req().apply { messageExt = link }.toBundle(it) }
    val opened = shadowOf(start(WXEntryActivity::class.java, weChat.callback(".wxapi.WXEntryActivity", launch))).nextStartedActivity
    // A launch from WeChat carrying the sport-live link opens MainActivity with the link as its
    // data.
    assertEquals(MainActivity::class.java.name to link, opened.component!!.className to opened.dataString)

    app.getSharedPreferences(PrivacyGateActivity.PREFS_NAME, 0).edit().putBoolean(PrivacyGateActivity.CONSENT_KEY, true).commit()
    val plain = Intent(app, WXPayEntryActivity::class.java).putExtra("from", "elsewhere")
    val forwarded = shadowOf(start(WXPayEntryActivity::class.java, plain)).nextStartedActivity
    assertEquals(MainActivity::class.java.name, forwarded.component!!.className)
    @Suppress("DEPRECATION")
    assertEquals("elsewhere", (forwarded.getParcelableExtra<Intent>("KEY_FLUWX_EXTRA"))!!.getStringExtra("from"))
  }

  @Test
  fun contractLaunchActivitySendsTheRequestOrReportsItsFailure() {
    val extras = Intent(app, WXContractLaunchActivity::class.java)
    contract.forEach { (key, value) -> extras.putExtra(key, value as String) }
    assertTrue(start(WXContractLaunchActivity::class.java, extras).isFinishing)
    // Without WeChat the launch screen still finishes, and it reports code -1 under snake_case
    // keys.
    assertEquals(listOf(-1, "微信未安装", "SN1", "P1"), listOf("code", "message", "order_sn", "pre_entrustweb_id").map(contractResults().last()::get))

    weChat.install()
    assertTrue(start(WXContractLaunchActivity::class.java, extras).isFinishing)
    assertEquals(listOf("gh_sign", "pages/sign?pre_entrustweb_id=P1"), weChat.requests.single().second.subList(1, 3))
    start(WXContractLaunchActivity::class.java, extras.apply { removeExtra("mini_program_path") })
    // A missing path is reported to Dart rather than sent.
    assertEquals("预签约接口未返回小程序用户名或路径", contractResults().last()["message"])
  }

  @Test
  fun douYinCallbackIsHandledAndTheScreenCloses() {
    val intents = listOf(
      Intent().putExtra(DouYinOpenApiFactory.EXTRA_ERROR_CODE, 0),
      Intent().putExtra(DouYinOpenApiFactory.EXTRA_CALLER_PACKAGE, "com.ss.android.ugc.aweme"),
      Intent(),
    )
    // Whether the intent holds a success code, a caller package or no extras at all, the screen
    // finishes.
    intents.forEach { assertTrue(start(DouYinEntryActivity::class.java, it.setClass(app, DouYinEntryActivity::class.java)).isFinishing) }
  }
}

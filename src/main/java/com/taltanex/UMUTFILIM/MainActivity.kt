/*
 * Hosts the Flutter UI and opens one method channel through which Dart sets the diagnostics
 * context, reads and acknowledges pending events, exports a log file and asks for the launch link.
 * The application-wide store answers on its own worker, so each reply is reposted to the main
 * handler before it reaches Flutter. The channel is kept after configureFlutterEngine so that the
 * store's onPending hook and later intents can push onPending and onDeepLink calls to Dart.
 */
package com.taltanex.UMUTFILIM

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter host: joins the WeChat plugin, the diagnostics store and the log exporter to the engine,
 * and hands Flutter the link it was opened with.
 */
class MainActivity : FlutterFragmentActivity() {
  // Registered for its activity result before the activity starts.
  private val diagnosticExporter = DiagnosticLogExporter(this)
  /**
   * Every channel reply and invokeMethod is posted here, because store callbacks can run off the
   * main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Null until configureFlutterEngine runs, so an intent that arrives before that sends no
   * onDeepLink.
   */
  private var diagnosticsChannel: MethodChannel? = null

  override fun createFlutterFragment(): FlutterFragment = StartupFlutterFragment().apply { arguments = Bundle() }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    flutterEngine.plugins.add(WechatContractPlugin())
    // The store belongs to the application, so every MainActivity instance shares it.
    val diagnostics = (application as UmutApplication).nativeDiagnostics
    val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, DIAGNOSTICS_CHANNEL)
    // The store answers on its worker; each result goes back to Flutter on the main thread.
    channel.setMethodCallHandler { call, result ->
      when (call.method) {
        "setContext" -> {
          diagnostics.setContext(call.arguments as? Map<*, *> ?: emptyMap<String, Any>())
          result.success(null)
        }
        "pending" -> diagnostics.pending { events -> mainHandler.post { result.success(events) } }
        "acknowledge" -> diagnostics.acknowledge(call.argument<String>("id").orEmpty()) {
          mainHandler.post { result.success(null) }
        }
        "export" -> diagnosticExporter.export(call.argument<String>("path"), result)
        "initialLink" -> result.success(deepLink(intent))
        else -> result.notImplemented()
      }
    }
    // Assigning replaces any earlier hook, so only the most recently configured engine hears
    // onPending.
    diagnostics.onPending = { mainHandler.post { channel.invokeMethod("onPending", null) } }
    diagnosticsChannel = channel
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Stored so that a later initialLink call returns this link instead of the launch one.
    setIntent(intent)
    deepLink(intent)?.let { diagnosticsChannel?.invokeMethod("onDeepLink", it) }
  }

  override fun onDestroy() {
    // Closed before super.onDestroy so that an export still waiting on the document picker is
    // answered export_interrupted.
    diagnosticExporter.close()
    super.onDestroy()
  }

  // The gate passes the link as EXTRA_DEEP_LINK; WeChat's sport-live link arrives as the data.
  private fun deepLink(intent: Intent?): String? =
    intent?.getStringExtra(PrivacyGateActivity.EXTRA_DEEP_LINK) ?: intent?.dataString

  companion object {
    const val DIAGNOSTICS_CHANNEL = "com.taltanex.UMUTFILIM/native_diagnostics"
  }
}

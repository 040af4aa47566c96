/*
 * Lets tests make WeChat appear installed to the WeChat SDK and play WeChat's side. install adds
 * the package, signed with the certificate the SDK compares against, and a provider that records
 * each SDK request by name. callback builds the intent WeChat would send back to one of the app's
 * entry activities.
 */
package com.taltanex.UMUTFILIM

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/**
 * Stands in for the WeChat app: package com.tencent.mm signed with the certificate the SDK checks,
 * the content provider that takes the SDK's requests, and the intents WeChat sends back.
 */
class WeChatApp(private val app: Application) {
  /** Each request the SDK made: the provider path and its arguments. */
  val requests = mutableListOf<Pair<String, List<String?>>>()

  fun install() {
    // The certificate is the one the SDK itself holds, read from its class.
    val sdkClass = javaClass.classLoader!!.getResource("com/tencent/mm/opensdk/openapi/WXApiImplComm.class")!!
    // Reading the bytes as ISO-8859-1 maps each byte to one char, so the hex text stored in the
    // class can be found by regex.
    val certificate = Regex("308202eb[0-9a-f]+").find(String(sdkClass.readBytes(), Charsets.ISO_8859_1))!!.value
    @Suppress("DEPRECATION")
    shadowOf(app.packageManager).installPackage(
      PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature(certificate)) },
    )
    // SDK requests arrive as queries on this authority.
    ShadowContentResolver.registerProviderInternal("com.tencent.mm.sdk.comm.provider", object : ContentProvider() {
      override fun onCreate() = true
      override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf("result")).also { requests += uri.lastPathSegment!! to args.orEmpty().toList() }
      override fun getType(uri: Uri): String? = null
      override fun insert(uri: Uri, values: ContentValues?): Uri? = null
      override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
      override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    })
  }

  /** The intent WeChat starts to hand [extras] to the app's [activity] (e.g. ".wxapi.WXEntryActivity"). */
  fun callback(activity: String, extras: Bundle): Intent {
    var sent: Intent? = null
    // Reports the WeChat package name so the SDK's send runs as if WeChat sent it, and keeps the
    // started intent instead of launching it.
    val weChat = object : ContextWrapper(app) {
      override fun getPackageName() = "com.tencent.mm"
      override fun startActivity(intent: Intent) { sent = intent }
    }
    MMessageActV2.send(weChat, MMessageActV2.Args().apply {
      targetPkgName = app.packageName
      targetClassName = app.packageName + activity
      content = "weixin://callback"
      // Adds the token key to the caller's bundle itself, not to a copy.
      bundle = extras.apply { putString("wx_token_key", "com.tencent.mm.openapi.token") }
    })
    // If the SDK started the activity through another context, the intent is taken from the
    // application's started list.
    return sent ?: shadowOf(app).nextStartedActivity
  }
}

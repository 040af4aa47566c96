/*
 * Handles intents that WeChat sends to the app's WeChat entry activity. The SDK dispatches them to
 * onReq or onResp. When the SDK does not take an intent, or throws, handleFallbackLaunch inspects
 * the intent's data string instead. Requests and fallbacks carrying a sport-live link open
 * MainActivity on that link. Responses for which notifyPendingContractResp returns true just
 * finish. Everything else goes to Flutter through WeChatCallbackForwarder, which also finishes
 * this activity.
 */
package com.taltanex.UMUTFILIM.wxapi

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.taltanex.UMUTFILIM.MainActivity

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true)
            val handled = api.handleIntent(intent, this)
            if (!handled) {
                handleFallbackLaunch(intent?.dataString)
            }
        } catch (e: Exception) {
            Log.e(TAG, "handle WeChat launch failed", e)
            handleFallbackLaunch(intent?.dataString)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent keeps the intent property current, because onReq, onResp and the fallback read
        // that property rather than this parameter.
        setIntent(intent)
        try {
            val api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true)
            val handled = api.handleIntent(intent, this)
            if (!handled) {
                handleFallbackLaunch(intent?.dataString)
            }
        } catch (e: Exception) {
            Log.e(TAG, "handle new WeChat launch failed", e)
            handleFallbackLaunch(intent?.dataString)
        }
    }

    override fun onReq(req: BaseReq?) {
        // The link comes from LaunchFromWX's messageExt. For ShowMessageFromWX, it comes from the
        // app-extend object's extInfo when that is non-blank, falling back to the message's
        // messageExt. Any other request type uses the intent's data string.
        val messageExt = when (req) {
            is LaunchFromWX.Req -> req.messageExt
            is ShowMessageFromWX.Req -> {
                val msg = req.message
                val extInfo = (msg?.mediaObject as? WXAppExtendObject)?.extInfo
                extInfo?.takeIf { it.isNotBlank() } ?: msg?.messageExt
            }

            else -> intent?.dataString
        }

        if (isSportLiveLink(messageExt)) {
            openApp(messageExt)
            return
        }

        // Requests without a sport-live link are forwarded unchanged, so Flutter can process them
        // itself.
        WeChatCallbackForwarder.forwardToFlutter(this, intent)
    }

    override fun onResp(resp: BaseResp?) {
        val type = resp?.type
        val errCode = resp?.errCode
        val errStr = resp?.errStr

        Log.d(TAG, "onResp: type=$type, errCode=$errCode, errStr=$errStr")

        // The activity label tells notifyPendingContractResp which entry received the response.
        // When it returns true, nothing is forwarded to Flutter.
        if (notifyPendingContractResp(resp, "WXEntryActivity")) {
            finish()
            return
        }

        WeChatCallbackForwarder.forwardToFlutter(this, intent)
    }

    private fun openApp(rawLink: String?) {
        // A null or blank link opens DEFAULT_SPORT_LINK instead.
        val link = rawLink?.trim()?.takeIf { it.isNotBlank() } ?: DEFAULT_SPORT_LINK
        val intent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(link)
            // NEW_TASK with CLEAR_TOP brings MainActivity forward and removes any activities above
            // an existing instance in its task.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
        }
        startActivity(intent)
        finish()
    }

    private fun handleFallbackLaunch(rawLink: String?) {
        if (isSportLiveLink(rawLink)) {
            openApp(rawLink)
            return
        }
        WeChatCallbackForwarder.forwardToFlutter(this, intent)
    }

    private fun isSportLiveLink(rawLink: String?): Boolean {
        val raw = rawLink?.trim().orEmpty()
        if (raw.isBlank()) {
            return false
        }

        val uri = Uri.parse(raw)
        if (uri.scheme == "umutfilim") {
            val host = uri.host.orEmpty().lowercase()
            val path = uri.path.orEmpty().lowercase()
            val matchId = uri.getQueryParameter("match_id").orEmpty()
            return matchId.isNotBlank() && (
                (host == "sport" && path.startsWith("/live")) ||
                    host == "sport_live"
                )
        }

        return raw.contains("target=sport_live", ignoreCase = true) ||
            raw.contains("type=sport_live", ignoreCase = true)
    }

    companion object {
        private const val TAG = "WXEntryActivity"
        private const val WX_APP_ID = "YOUR_WECHAT_APP_ID"
        private const val DEFAULT_SPORT_LINK = "umutfilim://sport/live"
    }
}

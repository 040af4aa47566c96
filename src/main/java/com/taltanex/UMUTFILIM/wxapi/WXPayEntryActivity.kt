/*
 * Receives WeChat payment-entry callbacks and lets the SDK dispatch them to onReq and onResp. When
 * the SDK declines an intent or throws, the raw intent is handed to Flutter through
 * WeChatCallbackForwarder. Responses for which notifyPendingContractResp returns true only finish
 * here. All other requests and responses are forwarded too.
 */
package com.taltanex.UMUTFILIM.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Created in onCreate and reused for the later intents that onNewIntent receives.
     */
    private var wxApi: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID)
        wxApi?.let { api ->
            try {
                // If the SDK throws or does not take the intent, the raw intent is still forwarded.
                if (!api.handleIntent(intent, this)) WeChatCallbackForwarder.forwardToFlutter(this, intent)
            } catch (e: Exception) {
                Log.e(TAG, "处理微信回调异常: ${e.message}")
                WeChatCallbackForwarder.forwardToFlutter(this, intent)
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes onReq and onResp forward this new intent rather than the one that
        // started the activity.
        setIntent(intent)
        try {
            // Only an explicit false triggers forwarding. If wxApi were null, the result would be
            // null and nothing would be forwarded.
            if (wxApi?.handleIntent(intent, this) == false) WeChatCallbackForwarder.forwardToFlutter(this, intent)
        } catch (e: Exception) {
            Log.e(TAG, "处理微信回调异常: ${e.message}")
            WeChatCallbackForwarder.forwardToFlutter(this, intent)
        }
    }

    override fun onReq(req: BaseReq?) {
        Log.d(TAG, "onReq: ${req?.type}")
        WeChatCallbackForwarder.forwardToFlutter(this, intent)
    }

    override fun onResp(resp: BaseResp?) {
        Log.d(TAG, "onResp: errCode=${resp?.errCode}, errStr=${resp?.errStr}, type=${resp?.type}")

        if (notifyPendingContractResp(resp, "WXPayEntryActivity")) {
            finish()
            return
        }

        Log.d(TAG, "未处理的微信回调类型: ${resp?.type}")

        WeChatCallbackForwarder.forwardToFlutter(this, intent)
    }

    companion object {
        private const val TAG = "WXPayEntryActivity"
        private const val WX_APP_ID = "YOUR_WECHAT_APP_ID"
    }
}

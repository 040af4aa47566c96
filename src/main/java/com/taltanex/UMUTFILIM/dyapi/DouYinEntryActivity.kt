/*
 * Receives callback intents from the Douyin open SDK and closes as soon as the SDK reports a
 * request, a response or an unreadable intent. On the first launch and on every later intent, it
 * reads the client key from the manifest metadata. When a key is present, it initialises the SDK
 * factory with it. It then passes the current intent to a freshly created API, with this activity
 * as the handler.
 */
package com.taltanex.UMUTFILIM.dyapi

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.DouYinOpenConfig

class DouYinEntryActivity : Activity(), IApiEventHandler {

    /**
     * Returns an empty string when the metadata entry is missing or the lookup throws, so the
     * caller only needs a blank check.
     */
    private fun getClientKey(): String {
        return try {
            val info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            info.metaData?.getString("douyin_client_key").orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleDouyinIntent()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent must come before handling because handleDouyinIntent reads the activity's
        // intent property, which would otherwise still hold the first launch intent.
        setIntent(intent)
        handleDouyinIntent()
    }

    private fun handleDouyinIntent() {
        val clientKey = getClientKey()
        if (clientKey.isNotBlank()) {
            DouYinOpenApiFactory.init(DouYinOpenConfig(clientKey))
        }
        try {
            val openApi = DouYinOpenApiFactory.create(this)
            openApi.handleIntent(intent, this)
        } catch (t: Throwable) {
            Log.e(TAG, "handleIntent failed", t)
            finish()
        }
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        Log.d(TAG, "share response errorCode=${resp?.errorCode}")
        finish()
    }

    override fun onErrorIntent(intent: Intent?) {
        Log.e(TAG, "onErrorIntent")
        finish()
    }

    private companion object {
        private const val TAG = "DouYinEntryActivity"
    }
}

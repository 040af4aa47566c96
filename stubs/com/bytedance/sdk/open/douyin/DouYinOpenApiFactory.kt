// Stand-in for the DouYin open SDK (not served here). The DouYin app answers in the intent's extras:
// EXTRA_ERROR_CODE (with EXTRA_ERROR_MSG) carries a response, EXTRA_CALLER_PACKAGE a request.
package com.bytedance.sdk.open.douyin

import android.app.Activity
import android.content.Intent
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp

object DouYinOpenApiFactory {
  const val EXTRA_ERROR_CODE = "douyin.resp.error_code"
  const val EXTRA_ERROR_MSG = "douyin.resp.error_msg"
  const val EXTRA_CALLER_PACKAGE = "douyin.req.caller_package"
  private var config: DouYinOpenConfig? = null

  @JvmStatic
  fun init(config: DouYinOpenConfig): Boolean {
    this.config = config
    return true
  }

  @JvmStatic
  fun create(activity: Activity): DouYinOpenApi {
    checkNotNull(config) { "DouYinOpenApiFactory.init was not called" }
    return DouYinOpenApi()
  }
}

class DouYinOpenApi internal constructor() {
  fun handleIntent(intent: Intent?, handler: IApiEventHandler?): Boolean {
    val extras = intent?.extras
    when {
      extras?.containsKey(DouYinOpenApiFactory.EXTRA_ERROR_CODE) == true -> handler?.onResp(
        BaseResp(extras.getInt(DouYinOpenApiFactory.EXTRA_ERROR_CODE), extras.getString(DouYinOpenApiFactory.EXTRA_ERROR_MSG)),
      )
      extras?.containsKey(DouYinOpenApiFactory.EXTRA_CALLER_PACKAGE) == true ->
        handler?.onReq(BaseReq(extras.getString(DouYinOpenApiFactory.EXTRA_CALLER_PACKAGE)))
      else -> {
        handler?.onErrorIntent(intent)
        return false
      }
    }
    return true
  }
}

/*
 * Starts a WeChat mini-program signing flow from extras in the launching intent, then closes. The
 * order number, contract code and pre-entrust id are stored through the pending setters first.
 * This lets notifyFailure report them back with code -1 through
 * WechatContractPlugin.notifyContractResult on every failure path. A launch is attempted only when
 * both the mini-program username and the path are supplied. It is sent as a release-type
 * WXLaunchMiniProgram request. Every path ends in finish, either directly or through
 * notifyFailure.
 */
package com.taltanex.UMUTFILIM.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.taltanex.UMUTFILIM.WechatContractPlugin

/**
 * 保存待签约信息后，跳转微信小程序发起签约。
 */
class WXContractLaunchActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appId = intent?.getStringExtra("appid").orEmpty().ifBlank { DEFAULT_APP_ID }
        val orderSn = intent?.getStringExtra("order_sn")
        val contractCode = intent?.getStringExtra("contract_code")
        val preEntrustwebId = intent?.getStringExtra("pre_entrustweb_id")
        val miniProgramUsername = intent?.getStringExtra("mini_program_username").orEmpty()
        val miniProgramPath = intent?.getStringExtra("mini_program_path").orEmpty()

        // No setter is called for an absent or blank extra, so the corresponding pending getter is
        // left untouched by this launch.
        if (!orderSn.isNullOrBlank()) {
            setPendingOrderSn(orderSn)
        }
        if (!contractCode.isNullOrBlank()) {
            setPendingContractCode(contractCode)
        }
        if (!preEntrustwebId.isNullOrBlank()) {
            setPendingPreEntrustwebId(preEntrustwebId)
        }

        val api: IWXAPI = WXAPIFactory.createWXAPI(this, appId, true)
        api.registerApp(appId)

        // This check runs after the pending values are stored, so the failure report still carries
        // them.
        if (!api.isWXAppInstalled) {
            notifyFailure("微信未安装")
            return
        }

        try {
            // Both username and path must be non-blank. As a result, the resolved path is always
            // the supplied path trimmed, e.g. " pages/a " becomes "pages/a".
            val usePreEntrustLaunch = miniProgramUsername.isNotBlank() && miniProgramPath.isNotBlank()
            val resolvedPath = resolveContractMiniProgramPath(
                miniProgramPath,
                getPendingPreEntrustwebId(),
            )

            if (!usePreEntrustLaunch) {
                notifyFailure("预签约接口未返回小程序用户名或路径")
                return
            }

            val success = if (usePreEntrustLaunch) {
                Log.d(TAG, "兼容 Activity 使用 WXLaunchMiniProgram 发起签约")
                val req = WXLaunchMiniProgram.Req()
                req.userName = miniProgramUsername
                req.path = resolvedPath
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
                api.sendReq(req)
            } else {
                false
            }
            // A false result from sendReq is reported as a failure, together with the stored
            // pending values.
            if (!success) {
                notifyFailure("发起签约失败")
                return
            }
            finish()
        } catch (e: Exception) {
            Log.e(TAG, "launch contract failed", e)
            notifyFailure("签约异常: ${e.message}")
        }
    }

    /**
     * Reports the failure with result code -1 and the current pending values, which may be null if
     * they were never stored, then closes the activity.
     */
    private fun notifyFailure(message: String) {
        WechatContractPlugin.notifyContractResult(
            -1,
            message,
            mapOf(
                "order_sn" to getPendingOrderSn(),
                "contract_code" to getPendingContractCode(),
                "pre_entrustweb_id" to getPendingPreEntrustwebId(),
            ),
        )
        finish()
    }

    private fun buildContractMiniProgramPath(preEntrustwebId: String?): String {
        return resolveContractMiniProgramPath("", preEntrustwebId)
    }

    /**
     * Returns the trimmed explicit path if it is non-blank. Otherwise it builds the index page
     * path, adding query parameters when an id is present. For example, id "abc" gives
     * "pages/index/index?sign_scene=app&domain_type=cn&pre_entrustweb_id=abc", while a blank id
     * gives plain "pages/index/index".
     */
    private fun resolveContractMiniProgramPath(
        miniProgramPath: String?,
        preEntrustwebId: String?,
    ): String {
        val normalizedPath = miniProgramPath?.trim().orEmpty()
        if (normalizedPath.isNotBlank()) {
            return normalizedPath
        }
        return if (preEntrustwebId.isNullOrBlank()) {
            "pages/index/index"
        } else {
            "pages/index/index?sign_scene=app&domain_type=cn&pre_entrustweb_id=$preEntrustwebId"
        }
    }

    companion object {
        private const val TAG = "WXContractLaunchAct"
        private const val DEFAULT_APP_ID = "YOUR_WECHAT_APP_ID"
    }
}

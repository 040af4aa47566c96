/*
 * Bridges Flutter and the WeChat Open SDK through one method channel. Attaching registers the app
 * with WeChat and routes Dart calls through onMethodCall. openMiniProgram, startContract and
 * startAppEntrust launch a release mini program, and openContractUrl opens a business webview
 * instead. startContract saves the order, contract code and pre-entrust id into the wxapi pending
 * state. notifyContractResult reads that state back and posts it to Dart as onContractResult over
 * the static methodChannel. Each handler answers with true or an error code and relies on wxApi,
 * which is set only by attach.
 */
package com.taltanex.UMUTFILIM

import android.content.Context
import android.net.Uri
import android.util.Log

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.taltanex.UMUTFILIM.wxapi.getPendingContractCode
import com.taltanex.UMUTFILIM.wxapi.getPendingOrderSn
import com.taltanex.UMUTFILIM.wxapi.getPendingPreEntrustwebId
import com.taltanex.UMUTFILIM.wxapi.setPendingContractCode
import com.taltanex.UMUTFILIM.wxapi.setPendingOrderSn
import com.taltanex.UMUTFILIM.wxapi.setPendingPreEntrustwebId

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 微信签约插件
 *
 * 功能：
 * - 微信小程序跳转（openMiniProgram）
 * - 微信签约（startContract / startAppEntrust / openContractUrl）
 */
class WechatContractPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    companion object {
        private const val TAG = "WechatContractPlugin"
        /**
         * The Dart side must open a MethodChannel with this same name to reach the plugin.
         */
        const val CHANNEL_NAME = "wechat_contract_channel"
        const val WX_APP_ID = "YOUR_WECHAT_APP_ID"
        /**
         * Used only when the trimmed path is blank. The pre-entrust query is appended to it when
         * an id is present.
         */
        const val CONTRACT_MINI_PROGRAM_FALLBACK_PATH = "pages/index/index"

        /**
         * Static so the result can be posted from outside the plugin instance. It is set on attach
         * and cleared when its own engine detaches; the most recently attached engine receives it.
         */
        @JvmStatic
        var methodChannel: MethodChannel? = null

        /**
         * 通知签约结果
         */
        @JvmStatic
        fun notifyContractResult(code: Int, message: String, extra: Map<String, Any?> = emptyMap()) {
            // If no engine is attached, the safe call drops the result without any error. Missing
            // pending values are sent as empty strings. The extra map is added last, so a key such
            // as "code" in it replaces the standard value.
            methodChannel?.invokeMethod("onContractResult", HashMap<String, Any?>().apply {
                put("code", code)
                put("message", message)
                put("orderSn", getPendingOrderSn() ?: "")
                put("contractCode", getPendingContractCode() ?: "")
                put("preEntrustwebId", getPendingPreEntrustwebId() ?: "")
                putAll(extra)
            })
        }
    }

    /**
     * Set in onAttachedToEngine. onDetachedFromEngine reads it, so detach must follow attach.
     */
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * Stays null if createWXAPI returns null. The launch handlers test it before their forced
     * dereferences.
     */
    private var wxApi: IWXAPI? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
        methodChannel = channel
        // Registers once with the default id. startContract and startAppEntrust register again
        // with the appid their call supplies.
        wxApi = WXAPIFactory.createWXAPI(context, WX_APP_ID, true)?.apply {
            registerApp(WX_APP_ID)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "openMiniProgram" -> openMiniProgram(call, result)
            "startContract" -> startContract(call, result)
            "startContractWithPay" -> {
                // Combined contract-and-pay is rejected outright, so Dart gets NOT_SUPPORTED
                // without any WeChat call.
                result.error("NOT_SUPPORTED", "APP端当前仅支持纯签约，不支持签约+支付", null)
            }
            "startAppEntrust" -> startAppEntrust(call, result)
            "openContractUrl" -> openContractUrl(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * 启动微信小程序签约流程
     */
    private fun startContract(call: MethodCall, result: MethodChannel.Result) {
        try {
            val appId = call.argument<String>("appid") ?: WX_APP_ID
            val preEntrustwebId = call.argument<String>("pre_entrustweb_id") ?: ""
            val miniProgramUsername = call.argument<String>("mini_program_username") ?: ""
            val miniProgramPath = call.argument<String>("mini_program_path") ?: ""

            // The pending values are written before the WeChat check. They therefore stay set even
            // when this call then returns WECHAT_NOT_INSTALLED or INVALID_PARAMS.
            setPendingOrderSn(call.argument<String>("order_sn"))
            setPendingContractCode(call.argument<String>("contract_code"))
            setPendingPreEntrustwebId(preEntrustwebId)
            if (wxApi == null || !wxApi!!.isWXAppInstalled) {
                result.error("WECHAT_NOT_INSTALLED", "微信未安装", null)
                return
            }
            wxApi?.registerApp(appId)

            // Both the username and the path must be non-blank. Otherwise control falls through to
            // INVALID_PARAMS below.
            if (miniProgramUsername.isNotBlank() && miniProgramPath.isNotBlank()) {
                val resolvedUserName = resolveContractMiniProgramUsername(miniProgramUsername)
                val resolvedPath = resolveContractMiniProgramPath(miniProgramPath, preEntrustwebId)
                Log.d(TAG, "使用 WXLaunchMiniProgram 发起签约，userName=$resolvedUserName, path=$resolvedPath")
                val sendResult = sendMiniProgram(resolvedUserName, resolvedPath)
                if (sendResult) {
                    result.success(true)
                } else {
                    // A failed send reaches Dart twice: as onContractResult with code -1, and as
                    // the SEND_FAILED error.
                    notifyContractResult(-1, "发起签约失败")
                    result.error("SEND_FAILED", "发起签约失败", null)
                }
                return
            }

            result.error("INVALID_PARAMS", "预签约接口未返回小程序用户名或路径", null)
        } catch (e: Exception) {
            // Exceptions also post onContractResult with code -1 before the error result.
            notifyContractResult(-1, "签约异常: ${e.message}")
            result.error("ERROR", "签约异常: ${e.message}", null)
        }
    }

    /**
     * Always requests the release mini program type. The forced wxApi is safe only because every
     * caller has already rejected a null wxApi.
     */
    private fun sendMiniProgram(userName: String, path: String): Boolean {
        val req = WXLaunchMiniProgram.Req().apply {
            this.userName = userName
            this.path = path
            this.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        }
        val sendResult = wxApi!!.sendReq(req)
        Log.d(TAG, "WXLaunchMiniProgram sendReq result=$sendResult, userName=$userName, path=$path")
        return sendResult
    }

    private fun resolveContractMiniProgramUsername(miniProgramUsername: String): String {
        return miniProgramUsername.trim()
    }

    private fun resolveContractMiniProgramPath(
        miniProgramPath: String,
        preEntrustwebId: String
    ): String {
        // For example, "  pages/a  " gives "pages/a". A blank path with id abc gives the fallback
        // plus "?sign_scene=app&domain_type=cn&pre_entrustweb_id=abc". A blank path with a blank
        // id gives the bare fallback.
        val normalizedPath = miniProgramPath.trim()
        if (normalizedPath.isNotBlank()) {
            return normalizedPath
        }
        if (preEntrustwebId.isBlank()) {
            return CONTRACT_MINI_PROGRAM_FALLBACK_PATH
        }
        return "$CONTRACT_MINI_PROGRAM_FALLBACK_PATH?sign_scene=app&domain_type=cn&pre_entrustweb_id=$preEntrustwebId"
    }

    private fun sendBusinessWebview(preEntrustwebId: String): Boolean {
        val req = WXOpenBusinessWebview.Req().apply {
            // The query carries only the pre-entrust id.
            businessType = 12
            queryInfo = hashMapOf(
                "pre_entrustweb_id" to preEntrustwebId
            )
        }

        val sendResult = wxApi!!.sendReq(req)
        Log.d(
            TAG,
            "WXOpenBusinessWebview sendReq result=$sendResult, businessType=${req.businessType}, preEntrustwebId=$preEntrustwebId"
        )
        return sendResult
    }

    private fun openContractUrl(call: MethodCall, result: MethodChannel.Result) {
        // A null or whitespace-only argument becomes empty and is rejected.
        val contractUrl = call.argument<String>("contractUrl")?.trim().orEmpty()
        if (contractUrl.isBlank()) {
            result.error("INVALID_ARGS", "缺少contractUrl参数", null)
            return
        }

        val uri = Uri.parse(contractUrl)
        // A query containing pre_entrustweb_id=abc yields abc. If the parameter is absent, the
        // result is empty and the call is rejected.
        val preEntrustwebId = uri.getQueryParameter("pre_entrustweb_id").orEmpty()
        if (preEntrustwebId.isBlank()) {
            result.error("INVALID_ARGS", "签约链接缺少pre_entrustweb_id", null)
            return
        }

        // This path reports only through the result and never posts onContractResult.
        if (sendBusinessWebview(preEntrustwebId)) {
            result.success(true)
        } else {
            result.error("SEND_FAILED", "微信签约页拉起失败", null)
        }
    }

    private fun startAppEntrust(call: MethodCall, result: MethodChannel.Result) {
        val appId = call.argument<String>("appid") ?: WX_APP_ID
        // Unlike startContract, this method trims every argument before validating and stores no
        // pending values. A later notifyContractResult would therefore carry whatever an earlier
        // call saved.
        val preEntrustwebId = call.argument<String>("pre_entrustweb_id")?.trim().orEmpty()
        val miniProgramUsername = call.argument<String>("mini_program_username")?.trim().orEmpty()
        val miniProgramPath = call.argument<String>("mini_program_path")?.trim().orEmpty()

        if (miniProgramUsername.isBlank() || miniProgramPath.isBlank()) {
            result.error("INVALID_ARGS", "预签约接口未返回小程序用户名或路径", null)
            return
        }

        // The WeChat install check runs only after the arguments pass, so bad arguments are
        // reported first.
        if (wxApi == null || !wxApi!!.isWXAppInstalled) {
            result.error("WECHAT_NOT_INSTALLED", "微信未安装", null)
            return
        }

        try {
            // The try covers registration and sending. An exception becomes OPEN_URL_FAILED with
            // its message.
            wxApi?.registerApp(appId)
            val resolvedUserName = resolveContractMiniProgramUsername(miniProgramUsername)
            val resolvedPath = resolveContractMiniProgramPath(miniProgramPath, preEntrustwebId)
            Log.d(TAG, "startAppEntrust 使用 WXLaunchMiniProgram, userName=$resolvedUserName, path=$resolvedPath")
            if (sendMiniProgram(resolvedUserName, resolvedPath)) {
                result.success(true)
            } else {
                result.error("SEND_FAILED", "微信签约页拉起失败", null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "调起微信签约页失败", e)
            result.error("OPEN_URL_FAILED", e.message, null)
        }
    }

    /**
     * 打开微信小程序
     */
    private fun openMiniProgram(call: MethodCall, result: MethodChannel.Result) {
        val miniProgramUsername = call.argument<String>("mini_program_username")?.trim() ?: ""
        val miniProgramPath = call.argument<String>("mini_program_path")?.trim() ?: ""

        if (miniProgramUsername.isBlank() || miniProgramPath.isBlank()) {
            result.error("INVALID_ARGS", "缺少小程序参数", null)
            return
        }

        if (wxApi == null || !wxApi!!.isWXAppInstalled) {
            result.error("WECHAT_NOT_INSTALLED", "微信未安装", null)
            return
        }
        try {
            // Always registers the default id, because this call takes no appid.
            wxApi?.registerApp(WX_APP_ID)
            val resolvedUserName = resolveContractMiniProgramUsername(miniProgramUsername)
            // An empty id means no pre-entrust query is ever appended here.
            val resolvedPath = resolveContractMiniProgramPath(miniProgramPath, "")
            Log.d(TAG, "openMiniProgram userName=$resolvedUserName, path=$resolvedPath")
            if (sendMiniProgram(resolvedUserName, resolvedPath)) {
                result.success(true)
            } else {
                result.error("SEND_FAILED", "微信小程序拉起失败", null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "打开微信小程序失败", e)
            result.error("OPEN_MINI_PROGRAM_FAILED", e.message, null)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The shared channel is cleared only when it is this engine's, so a later engine that is
        // still attached keeps receiving results.
        channel.setMethodCallHandler(null)
        if (methodChannel === channel) methodChannel = null
        // Unregistering ends this engine's WeChat registration. A new attach creates and registers
        // a fresh IWXAPI.
        wxApi?.unregisterApp()
    }
}

/*
 * Keeps the pending WeChat contract-signing context in top-level variables and turns a matching
 * SDK response into one result notification. Callers set the order, contract code or pre-entrust
 * id beforehand. notifyPendingContractResp checks that context and builds a message and data map
 * from the response and any JSON in its extra text. It then passes them to
 * WechatContractPlugin.notifyContractResult and clears the context.
 */
package com.taltanex.UMUTFILIM.wxapi

import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview
import com.taltanex.UMUTFILIM.WechatContractPlugin
import org.json.JSONObject

private var pendingOrderSn: String? = null
private var pendingContractCode: String? = null
private var pendingPreEntrustwebId: String? = null

fun getPendingOrderSn(): String? = pendingOrderSn
fun setPendingOrderSn(value: String?) { pendingOrderSn = value }
fun getPendingContractCode(): String? = pendingContractCode
fun setPendingContractCode(value: String?) { pendingContractCode = value }
fun getPendingPreEntrustwebId(): String? = pendingPreEntrustwebId
fun setPendingPreEntrustwebId(value: String?) { pendingPreEntrustwebId = value }

/**
 * The order sn alone does not count. A context exists only if the contract code or pre-entrust id
 * is non-blank.
 */
fun hasPendingContractContext(): Boolean {
    return !pendingContractCode.isNullOrBlank() || !pendingPreEntrustwebId.isNullOrBlank()
}

fun clearPendingContractContext() {
    pendingOrderSn = null
    pendingContractCode = null
    pendingPreEntrustwebId = null
}

/**
 * Only a mini-program or business-webview response answers a contract; any other response returns
 * false, so its caller forwards it.
 */
fun notifyPendingContractResp(resp: BaseResp?, tag: String): Boolean {
    // Both checks must pass, so with no context even a mini-program response returns false.
    if (!hasPendingContractContext() || (resp !is WXLaunchMiniProgram.Resp && resp !is WXOpenBusinessWebview.Resp)) {
        return false
    }

    val message = when (resp.errCode) {
        BaseResp.ErrCode.ERR_OK -> "微信已受理，请稍候确认签约结果"
        BaseResp.ErrCode.ERR_USER_CANCEL -> "用户取消"
        BaseResp.ErrCode.ERR_COMM -> resp.errStr ?: "通信错误"
        else -> resp.errStr ?: "未知错误"
    }

    val data = hashMapOf<String, Any?>(
        "respType" to resp.type,
        "errCode" to resp.errCode,
        "errStr" to resp.errStr
    )
    // JSON keys are added after the fixed keys, so a JSON key such as "errCode" overwrites them.
    data.putAll(parseContractExtra(resp, tag))

    WechatContractPlugin.notifyContractResult(resp.errCode, message, data)
    // The context is cleared after notifying, so a second response returns false.
    clearPendingContractContext()
    return true
}

private fun parseContractExtra(resp: BaseResp, tag: String): Map<String, Any?> {
    val data = hashMapOf<String, Any?>()
    when (resp) {
        is WXLaunchMiniProgram.Resp -> {
            data["miniProgramExtMsg"] = resp.extMsg.orEmpty()
            data.putAll(parseJsonMap(resp.extMsg, tag))
        }

        is WXOpenBusinessWebview.Resp -> {
            data["businessResultInfo"] = resp.resultInfo.orEmpty()
            data["businessType"] = resp.businessType
            data.putAll(parseJsonMap(resp.resultInfo, tag))
        }
    }
    return data
}

private fun parseJsonMap(raw: String?, tag: String): Map<String, Any?> {
    val text = raw?.trim().orEmpty()
    // After trimming, only text starting with "{" is parsed. Null, blank or array text gives an
    // empty map.
    if (!text.startsWith("{")) {
        return emptyMap()
    }

    return try {
        val json = JSONObject(text)
        buildMap {
            val iterator = json.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                put(key, json.opt(key))
            }
        }
    } catch (error: Exception) {
        // A parse failure yields an empty map, and the raw text fields still reach the result.
        Log.w(tag, "parse contract extra failed: $text", error)
        emptyMap()
    }
}

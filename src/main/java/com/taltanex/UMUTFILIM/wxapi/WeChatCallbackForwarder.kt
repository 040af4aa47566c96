/*
 * Relaunches the app with a WeChat callback attached, then finishes the calling activity. With
 * privacy consent it targets MainActivity directly. Without consent, it uses the package's
 * launcher intent, or PrivacyGateActivity when the package has none. The original intent travels
 * under KEY_FLUWX_EXTRA, beside two boolean marker extras.
 */
package com.taltanex.UMUTFILIM.wxapi

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.Log
import com.taltanex.UMUTFILIM.MainActivity
import com.taltanex.UMUTFILIM.PrivacyGateActivity

object WeChatCallbackForwarder {
    private const val TAG = "WeChatForwarder"
    private const val KEY_FLUWX_EXTRA = "KEY_FLUWX_EXTRA"
    private const val FLUWX_PAYLOAD_FROM_FLUWX = "fluwx_payload_from_fluwx"
    private const val FLAG_PAYLOAD_FROM_WECHAT = "FLAG_PAYLOAD_FROM_WECHAT"

    fun forwardToFlutter(activity: Activity, originalIntent: Intent?) {
        val launchIntent = if (PrivacyGateActivity.hasConsent(activity)) {
            Intent(activity, MainActivity::class.java)
        } else {
            activity.packageManager
                .getLaunchIntentForPackage(activity.packageName)
                ?: Intent(activity, PrivacyGateActivity::class.java)
        }.apply {
            // SINGLE_TOP with CLEAR_TOP lets an existing instance receive the intent through
            // onNewIntent instead of a second copy being created.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
            putExtra(FLUWX_PAYLOAD_FROM_FLUWX, true)
            putExtra(FLAG_PAYLOAD_FROM_WECHAT, true)
            if (originalIntent != null) {
                // A null original intent still sends both marker extras, but no payload.
                putExtra(KEY_FLUWX_EXTRA, originalIntent)
            }
        }

        try {
            // Consent is read again here for logging only. The target was already chosen from the
            // first check.
            val directToMain = PrivacyGateActivity.hasConsent(activity)
            val callbackTaskId = activity.taskId
            val targetClass = launchIntent.component?.className
            Log.d(
                TAG,
                "Forward WeChat callback directly=$directToMain " +
                    "callbackTask=$callbackTaskId target=$targetClass",
            )
            activity.startActivity(launchIntent)
        } catch (error: ActivityNotFoundException) {
            Log.w(TAG, "Can not forward WeChat callback: $launchIntent", error)
        } finally {
            // finally closes the callback activity even when the start fails, so it never lingers
            // on screen.
            activity.finish()
        }
    }
}

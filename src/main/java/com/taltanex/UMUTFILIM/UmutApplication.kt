/*
 * Sets up the process at start: it builds the native diagnostic store and tries to start it, with
 * a failure only logged. It then installs a crash handler that records uncaught Java exceptions
 * into that store. Saved JPush privacy settings are applied only once PrivacyGateActivity reports
 * consent. The store must be assigned before the handler is installed, because the handler reads
 * the lateinit field.
 */
package com.taltanex.UMUTFILIM

import android.content.Context
import android.util.Log

import androidx.multidex.MultiDexApplication

class UmutApplication : MultiDexApplication() {
    private var previousUncaughtExceptionHandler: Thread.UncaughtExceptionHandler? = null

    internal lateinit var nativeDiagnostics: NativeDiagnosticStore
        private set

    override fun onCreate() {
        super.onCreate()
        nativeDiagnostics = NativeDiagnosticStore(this, "1.2.3", 260)
        // A failed start is logged and does not stop the app from launching.
        runCatching { nativeDiagnostics.start() }
            .onFailure { error -> Log.w(TAG, "Diagnostic initialization deferred", error) }
        installCrashRecorder()
        if (PrivacyGateActivity.hasConsent(this)) {
            applyJPushPrivacyState()
        } else {
            Log.d(TAG, "Third-party SDK initialization deferred until privacy consent")
        }
    }

    /**
     * 通过反射把已保存的 JPush 隐私授权状态应用到 SDK。
     */
    private fun applyJPushPrivacyState() {
        // If the flag was never saved, it reads false, and JPush gets a denied state.
        val auth = getSharedPreferences("umut_push", Context.MODE_PRIVATE)
            .getBoolean("jpush_privacy_auth", false)
        try {
            // Reflection keeps this from needing a compile-time link to JPush. A missing class or
            // method is caught below and only logged.
            val clazz = Class.forName("cn.jiguang.api.utils.JCollectionAuth")
            clazz.getMethod("setAuth", Context::class.java, Boolean::class.javaPrimitiveType)
                .invoke(null, this, auth)
            clazz.getMethod("enableAutoWakeup", Context::class.java, Boolean::class.javaPrimitiveType)
                .invoke(null, this, auth)
        } catch (throwable: Throwable) {
            Log.w(TAG, "Apply JPush privacy state failed", throwable)
        }
    }

    companion object {
        private const val TAG = "UmutApplication"
    }

    private fun installCrashRecorder() {
        // The old handler is captured before it is replaced, so the chain can pass the crash on.
        previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { nativeDiagnostics.recordJava(thread, error) }
                .onFailure { exception -> Log.e(TAG, "Unable to persist uncaught exception", exception) }
            val previous = previousUncaughtExceptionHandler
            // With no earlier handler, the process kills itself and exits with status 10.
            if (previous == null) {
                android.os.Process.killProcess(android.os.Process.myPid())
                kotlin.system.exitProcess(10)
            } else {
                previous.uncaughtException(thread, error)
            }
        }
    }
}

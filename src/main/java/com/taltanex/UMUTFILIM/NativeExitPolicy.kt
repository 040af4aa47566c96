/*
 * Maps an Android ApplicationExitInfo reason code to a Classification with a type tag, a Chinese
 * display title and a confirmed-crash flag, or to null for routine exits that are not recorded.
 */
package com.taltanex.UMUTFILIM

import android.app.ApplicationExitInfo

object NativeExitPolicy {
    /**
     * Several reasons share one type string, so the type alone cannot tell which reason it came
     * from; the title is what tells them apart.
     */
    data class Classification(
        val type: String,
        val title: String,
        val confirmedCrash: Boolean
    )

    /**
     * Returns null only for the six routine reasons listed below; any other code, including ones
     * not named here, falls to the else branch as a generic process_exit.
     */
    fun classify(reason: Int): Classification? {
        return when (reason) {
            // A signal kill shares the fallback's type but keeps confirmedCrash false.
            ApplicationExitInfo.REASON_SIGNALED -> Classification(
                type = "process_exit",
                title = "Android进程被信号终止（原因待确认）",
                confirmedCrash = false
            )
            ApplicationExitInfo.REASON_LOW_MEMORY -> Classification(
                type = "memory_termination",
                title = "Android内存不足导致进程退出",
                confirmedCrash = false
            )
            // Only the two crash reasons set confirmedCrash to true, and their titles are the only
            // difference between them.
            ApplicationExitInfo.REASON_CRASH -> Classification(
                type = "crash",
                title = "Android Java/Kotlin崩溃",
                confirmedCrash = true
            )
            ApplicationExitInfo.REASON_CRASH_NATIVE -> Classification(
                type = "crash",
                title = "Android底层崩溃",
                confirmedCrash = true
            )
            ApplicationExitInfo.REASON_ANR -> Classification(
                type = "hang",
                title = "Android无响应（ANR）",
                confirmedCrash = false
            )
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> Classification(
                type = "initialization_failure",
                title = "Android进程初始化失败",
                confirmedCrash = false
            )
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> Classification(
                type = "resource_termination",
                title = "Android资源超限导致进程退出",
                confirmedCrash = false
            )
            // Expected exits that are not recorded
            ApplicationExitInfo.REASON_EXIT_SELF,
            ApplicationExitInfo.REASON_PERMISSION_CHANGE,
            ApplicationExitInfo.REASON_USER_REQUESTED,
            ApplicationExitInfo.REASON_USER_STOPPED,
            ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE,
            ApplicationExitInfo.REASON_PACKAGE_UPDATED -> null
            else -> Classification(
                type = "process_exit",
                title = "Android异常退出（系统记录）",
                confirmedCrash = false
            )
        }
    }
}

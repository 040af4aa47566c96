/*
 * Collects crash and hang reports into a JSON journal in no-backup storage and hands them out
 * until each is acknowledged. start() loads the journal, records this process's session context,
 * sets up the xCrash native and ANR collector, and schedules a first scan. Tombstone files and, on
 * API 30 and later, system process-exit records become events on one background thread while
 * holding the lock. setContext updates the user and page snapshot that is embedded in tombstones
 * and published as the process state summary, so later exits can be traced to a user. pending()
 * and acknowledge() read and trim the queue, and the shared state object is rewritten with
 * AtomicFile after changes.
 */
package com.taltanex.UMUTFILIM

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Process
import android.util.AtomicFile
import android.util.Log

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

import xcrash.TombstoneManager
import xcrash.TombstoneParser
import xcrash.XCrash

/**
 * version and build go into every session snapshot and are passed to xCrash joined as
 * "version+build".
 */
internal class NativeDiagnosticStore(
    private val app: Application,
    private val version: String,
    private val build: Int,
) {
    companion object {
        private const val TAG = "UmutDiagnostics"
        /**
         * The same limit caps the pending queue, the tombstones scanned per pass, and the xCrash
         * log count kept per type.
         */
        private const val MAX_PENDING = 20
    }

    /**
     * Runs on the worker thread after an ANR has been collected; when null, nothing is notified.
     */
    var onPending: (() -> Unit)? = null
    private val lock = Any()
    /**
     * A single thread serialises collection, context saves, pending() and acknowledge(). It is a
     * daemon thread, so it never keeps the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "umut-native-diagnostics").apply { isDaemon = true }
    }
    /**
     * AtomicFile makes each write replace the journal as a whole or leave the previous copy in
     * place.
     */
    private val file = AtomicFile(File(app.noBackupFilesDir, "native-diagnostics-v2.json"))
    private val tombstoneDir = File(app.noBackupFilesDir, "native-tombstones")
    /**
     * Serves as this session's start time, as the fallback install time, and as the suffix of a
     * damaged-journal copy.
     */
    private val startedAt = System.currentTimeMillis()
    /**
     * A random UUID with its dashes removed, which leaves 32 hex characters. Exit records are
     * matched back to it through the "s" field of the process state summary.
     */
    private val sessionId = UUID.randomUUID().toString().replace("-", "")
    /**
     * Holds installed_at, sessions, pending, acknowledged, dropped and observed_exits. It is read
     * and changed only while holding lock.
     */
    private var state = JSONObject()
    /**
     * Written from caller threads and read by crash callbacks without the lock. It is always
     * replaced by a fresh object and never edited in place.
     */
    @Volatile
    private var context = JSONObject()

    fun start() {
        synchronized(lock) {
            // A missing journal starts empty. Any other read or parse error copies the file aside
            // under a timestamped name and starts over.
            state = try {
                JSONObject(file.openRead().bufferedReader().use { it.readText() })
            } catch (_: FileNotFoundException) {
                JSONObject()
            } catch (error: Exception) {
                file.baseFile.copyTo(
                    File(app.noBackupFilesDir, "native-diagnostics-damaged-$startedAt.json"),
                    overwrite = false,
                )
                Log.w(TAG, "Recovering damaged diagnostic journal", error)
                JSONObject()
            }
            // Set only on the first run. It becomes the horizon that filters out exit records
            // older than this journal.
            if (!state.has("installed_at")) state.put("installed_at", startedAt)
            // user_id stays 0 and page stays empty until setContext supplies values.
            context = JSONObject()
                .put("session_id", sessionId)
                .put("pid", Process.myPid())
                .put("started_at", startedAt)
                .put("context_at", startedAt)
                .put("user_id", 0)
                .put("page", "")
                .put("app_version", version)
                .put("build_number", build)
            saveContextLocked()
            migrateLegacyLocked()
        }
        publishSystemContext()
        // The Java handler is turned off because Java crashes go through recordJava. Rethrow lets
        // the system still see the crash. Logcat, network, fd and map dumps are off, and at most 8
        // threads are dumped. The native callback only appends context, because the process is
        // ending; its tombstone is collected on a later scan.
        val parameters = XCrash.InitParameters()
            .setAppVersion("$version+$build")
            .setLogDir(tombstoneDir.absolutePath)
            .disableJavaCrashHandler()
            .setNativeRethrow(true)
            .setAnrRethrow(true)
            .setNativeLogCountMax(MAX_PENDING)
            .setAnrLogCountMax(MAX_PENDING)
            .setNativeLogcatMainLines(0)
            .setNativeLogcatSystemLines(0)
            .setNativeLogcatEventsLines(0)
            .setAnrLogcatMainLines(0)
            .setAnrLogcatSystemLines(0)
            .setAnrLogcatEventsLines(0)
            .setNativeDumpNetwork(false)
            .setNativeDumpFds(false)
            .setNativeDumpMap(false)
            .setNativeDumpAllThreadsCountMax(8)
            .setAnrDumpNetwork(false)
            .setAnrDumpFds(false)
            .setNativeCallback { path, _ -> attachTombstoneContext(path) }
            .setAnrCallback { path, _ ->
                attachTombstoneContext(path)
                // An ANR leaves the process running, so the new tombstone is collected straight
                // away and listeners are told.
                worker.execute {
                    collectSafely()
                    onPending?.invoke()
                }
            }
        // A failed or nonzero init is only logged, and Java and exit-record collection keep
        // working.
        try {
            val code = XCrash.init(app, parameters)
            if (code != 0) Log.w(TAG, "Native collector init returned $code")
        } catch (error: Throwable) {
            Log.w(TAG, "Native collector unavailable", error)
        }
        // The first scan picks up tombstones and exits left by earlier runs.
        worker.execute { collectSafely() }
    }

    /**
     * A non-numeric or missing user_id becomes 0, and page is cut to 256 characters. For example,
     * {"user_id":"42","page":"home"} gives 42 and "home", while {"user_id":"x"} gives 0 and "".
     */
    fun setContext(arguments: Map<*, *>) {
        // Copying first means a crash callback reading the old object never sees a half-built
        // update.
        val next = JSONObject(context.toString())
            .put("user_id", arguments["user_id"]?.toString()?.toLongOrNull() ?: 0L)
            .put("page", arguments["page"]?.toString()?.take(256).orEmpty())
            .put("context_at", System.currentTimeMillis())
        context = next
        publishSystemContext()
        // The disk write runs on the worker, so the caller does no I/O.
        worker.execute { synchronized(lock) { saveContextLocked() } }
    }

    /**
     * Fresh files are collected before the queue is read. The events are turned into plain maps
     * inside the lock, and completion runs on the worker thread.
     */
    fun pending(completion: (List<Map<String, Any?>>) -> Unit) {
        worker.execute {
            collectSafely()
            val events = synchronized(lock) {
                objects(state.optJSONArray("pending")).map(::toMap)
            }
            completion(events)
        }
    }

    /**
     * An id that is not pending changes nothing, and completion is still called.
     */
    fun acknowledge(id: String, completion: () -> Unit) {
        worker.execute {
            synchronized(lock) {
                val pending = objects(state.optJSONArray("pending"))
                val event = pending.find { it.optString("native_report_id") == id }
                if (event != null) {
                    state.put(
                        "pending",
                        JSONArray(pending.filterNot { it.optString("native_report_id") == id }),
                    )
                    remember("acknowledged", id)
                    // The tombstone is deleted only after the acknowledgement is on disk. A failed
                    // write therefore leaves both the event and its file for a later retry.
                    if (persistLocked()) {
                        val tombstoneName = event.optString("tombstone_file")
                        // Only a bare file name is accepted, so a stored value holding path
                        // separators never reaches deletion.
                        if (tombstoneName.isNotEmpty() && File(tombstoneName).name == tombstoneName) {
                            TombstoneManager.deleteTombstone(File(tombstoneDir, tombstoneName))
                        }
                    } else {
                        // Undoes the in-memory removal so memory matches the journal still on
                        // disk.
                        state.put("pending", JSONArray(pending))
                        state.put(
                            "acknowledged",
                            JSONArray(strings(state.optJSONArray("acknowledged")).filterNot { it == id }),
                        )
                    }
                }
            }
            completion()
        }
    }

    /**
     * Persists on the calling thread instead of queueing on the worker, so the write never waits
     * for the worker to run later.
     */
    fun recordJava(thread: Thread, throwable: Throwable) {
        val now = System.currentTimeMillis()
        // A random id means two identical throwables are recorded as two separate events.
        val event = event("android-java-${UUID.randomUUID()}", now, context)
            .put("issue_type", "crash")
            .put("title", "Android Java/Kotlin崩溃")
            .put("native_source", "android_uncaught_exception")
            .put("message", "${throwable.javaClass.name}: ${throwable.message.orEmpty()}".take(1000))
            .put("thread", thread.name.take(120))
            .put("stack", throwable.stackTraceToString().take(12000))
            .put("native_details", JSONObject()
                .put("native_crash_confirmed", true)
                .put("pid", Process.myPid())
                .put("user_attribution", "crash_time_context"))
        synchronized(lock) { enqueueLocked(event) }
    }

    /**
     * Any failure is logged. Files and exits not yet recorded stay for the next pass.
     */
    private fun collectSafely() {
        try {
            synchronized(lock) {
                collectTombstonesLocked()
                if (Build.VERSION.SDK_INT >= 30) collectSystemExitsLocked()
            }
        } catch (error: Throwable) {
            Log.w(TAG, "Native diagnostic collection deferred", error)
        }
    }

    /**
     * The context written here is read back under the same section name when the tombstone is
     * parsed.
     */
    private fun attachTombstoneContext(path: String?) {
        path?.let {
            TombstoneManager.appendSection(it, "umut context", context.toString())
        }
    }

    /**
     * Takes the 20 newest files by modification time. Each id is a digest of the file name, so a
     * file already pending, acknowledged or dropped is skipped.
     */
    private fun collectTombstonesLocked() {
        tombstoneDir.listFiles { file ->
            file.name.endsWith(".native.xcrash") || file.name.endsWith(".anr.xcrash")
        }?.sortedBy { it.lastModified() }?.takeLast(MAX_PENDING)?.forEach { file ->
            val id = "android-tombstone-${digest(file.name)}"
            if (known(id)) return@forEach
            try {
                // At most 131072 characters are read from each tombstone.
                val map = TombstoneParser.parse(null, FileInputStream(file).bufferedReader().use {
                    NativeDiagnosticText.readBounded(it, 131072)
                })
                // Falls back to the file's modification time when the crash time is absent or
                // unparseable.
                val occurredAt = parseTime(map["Crash time"]) ?: file.lastModified()
                val pid = map["pid"]?.toIntOrNull() ?: 0
                val embedded = try {
                    map["umut context"]?.let(::JSONObject)
                } catch (_: Throwable) {
                    null
                }
                // The snapshot is chosen in order: context embedded in the tombstone, then the
                // session matching pid and time, then an empty object.
                val snapshot = embedded ?: findSession(pid, occurredAt) ?: JSONObject()
                val anr = file.name.endsWith(".anr.xcrash")
                // Joins the backtrace, the Java stack and, for ANRs only, the other threads.
                // Missing parts are dropped and the result is cut to 12000 characters.
                val stack = listOf(
                    map["backtrace"],
                    map["java stacktrace"],
                    map["other threads"]?.takeIf { anr }?.let(NativeDiagnosticText::anrThreads),
                ).filterNotNull().joinToString("\n").take(12000)
                val details = JSONObject()
                    .put("native_crash_confirmed", !anr)
                    .put("pid", pid.takeIf { it > 0 } ?: snapshot.optInt("pid"))
                    .put("signal", map["signal"])
                    .put("signal_code", map["code"])
                    .put("fault_address", map["fault addr"])
                    .put("build_ids", map["build id"]?.take(1500))
                    .put("user_attribution", if (snapshot.length() == 0) "unknown_event_user" else "same_process_context")
                    .put("anr_confirmed", anr)
                    .put("trace_available", stack.isNotEmpty())
                val event = event(id, occurredAt, snapshot)
                    .put("issue_type", if (anr) "hang" else "crash")
                    .put("title", if (anr) "Android无响应（ANR）" else "Android底层崩溃")
                    .put(
                        "message",
                        (map["Abort message"] ?: map["signal"] ?: if (anr) "Android ANR" else "Native crash").take(1000),
                    )
                    .put("stack", stack)
                    .put("thread", map["tname"])
                    .put("native_source", "android_xcrash")
                    .put("native_details", details)
                    .put("tombstone_file", file.name)
                enqueueLocked(event)
            } catch (error: Exception) {
                Log.w(TAG, "Tombstone parse deferred", error)
            }
        }
    }

    /**
     * Reads up to 32 exit records for this package (pid 0 matches any process), sorts them oldest
     * first, and drops those before installed_at.
     */
    private fun collectSystemExitsLocked() {
        val manager = app.getSystemService(ActivityManager::class.java)
        val horizon = state.optLong("installed_at", startedAt)
        manager.getHistoricalProcessExitReasons(app.packageName, 0, 32)
            .sortedBy { it.timestamp }
            .filter { it.timestamp >= horizon }
            .forEach { info ->
                val id = "android-exit-${digest("${info.pid}:${info.timestamp}:${info.reason}")}"
                if (id in strings(state.optJSONArray("observed_exits"))) return@forEach
                val classification = NativeExitPolicy.classify(info.reason)
                // Exit reasons the policy does not classify are remembered, so they are never
                // examined again.
                if (classification == null) {
                    remember("observed_exits", id)
                    persistLocked()
                    return@forEach
                }
                // These are the bytes written by publishSystemContext; unreadable bytes give null.
                val systemContext = try {
                    info.processStateSummary?.let { JSONObject(it.toString(Charsets.UTF_8)) }
                } catch (_: Throwable) {
                    null
                }
                // Prefers the newest session whose id matches the summary's "s". Without a
                // summary, the pid and time lookup is used instead.
                val snapshot = objects(state.optJSONArray("sessions"))
                    .filter { it.optString("session_id") == systemContext?.optString("s") }
                    .lastOrNull()
                    ?: findSession(info.pid, info.timestamp)
                    ?: JSONObject()
                // Works on a copy so the stored session stays unchanged.
                val attributedSnapshot = JSONObject(snapshot.toString())
                systemContext?.let {
                    if (it.has("u")) {
                        // A differing user means the saved page belonged to someone else. For
                        // example, a snapshot with user 5 on "cart" and a summary with u 7 becomes
                        // user 7 with an empty page.
                        if (attributedSnapshot.optLong("user_id") != it.optLong("u")) {
                            attributedSnapshot.put("page", "")
                        }
                        attributedSnapshot.put("user_id", it.optLong("u"))
                    }
                }
                val details = JSONObject()
                    .put("exit_reason", info.reason)
                    .put("exit_status", info.status)
                    .put("exit_description", (info.description ?: "").take(1000))
                    .put("pid", info.pid)
                    .put("process_exit_confirmed", true)
                    .put("native_crash_confirmed", classification.confirmedCrash)
                    .put("pss_bytes", info.pss * 1024)
                    .put("rss_bytes", info.rss * 1024)
                    .put("importance", info.importance)
                    .put("process_name", info.processName)
                    .put("user_attribution", if (attributedSnapshot.length() == 0) "unknown_event_user" else "system_exit_process_context")
                // Only ANR exits carry a trace. Read errors leave the stack empty.
                val stack = if (info.reason == ApplicationExitInfo.REASON_ANR) {
                    try {
                        info.traceInputStream?.bufferedReader()?.use {
                            NativeDiagnosticText.anrThreads(NativeDiagnosticText.readBounded(it, 131072))
                        }.orEmpty()
                    } catch (_: Throwable) {
                        ""
                    }
                } else ""
                details.put("trace_available", stack.isNotEmpty())
                // An event already queued for the same process and type gets the exit details merged in.
                val pending = objects(state.optJSONArray("pending")).find { event ->
                    val existing = event.optJSONObject("native_details")
                    existing?.optInt("pid") == info.pid &&
                        event.optString("issue_type") == classification.type &&
                        kotlin.math.abs(event.optLong("occurred_at") - info.timestamp) < 10_000
                }
                // Only keys the queued event lacks are added, so tombstone details win. For
                // example, a crash queued for pid 1234 at 1000 ms and an exit at 8000 ms differ by
                // 7000 ms (under 10000), so they merge.
                if (pending != null) {
                    val existing = pending.optJSONObject("native_details") ?: JSONObject()
                    details.keys().forEach { key -> if (!existing.has(key)) existing.put(key, details.get(key)) }
                    pending.put("native_details", existing)
                } else {
                    val event = event(id, info.timestamp, attributedSnapshot)
                        .put("issue_type", classification.type)
                        .put("title", classification.title)
                        .put("message", (info.description ?: "").ifEmpty {
                            "Android exit reason ${info.reason}, status ${info.status}"
                        }.take(1000))
                        .put("stack", stack)
                        .put("native_source", "android_application_exit_info")
                        .put("native_details", details)
                    enqueueLocked(event)
                }
                // Remembered whether the record was merged or queued, so it is never processed
                // twice.
                remember("observed_exits", id)
                persistLocked()
            }
    }

    /**
     * Shared fields for all events. build_number is empty when the snapshot lacks it, as with an
     * empty snapshot.
     */
    private fun event(id: String, occurredAt: Long, snapshot: JSONObject): JSONObject =
        JSONObject()
            .put("native_report_id", id)
            .put("occurred_at", occurredAt)
            .put("timestamp", isoTime(occurredAt))
            .put("user_id", snapshot.optLong("user_id", 0))
            .put("page", snapshot.optString("page"))
            .put("app_version", snapshot.optString("app_version"))
            .put("build_number", snapshot.opt("build_number") ?: "")

    /**
     * Returns the last stored session with the same pid whose start and last context update are no
     * later than the event. For example, a session started at 100 with context at 500 matches an
     * event at 600, but not one at 400.
     */
    private fun findSession(pid: Int, timestamp: Long): JSONObject? =
        objects(state.optJSONArray("sessions")).findLast {
            it.optInt("pid") == pid &&
                it.optLong("started_at") <= timestamp &&
                it.optLong("context_at") <= timestamp
        }

    /**
     * Replaces this session's entry with the current context, moves it to the end, and keeps the
     * newest 64.
     */
    private fun saveContextLocked() {
        val sessions = objects(state.optJSONArray("sessions"))
            .filterNot { it.optString("session_id") == sessionId } + JSONObject(context.toString())
        state.put("sessions", JSONArray(sessions.takeLast(64)))
        persistLocked()
    }

    /**
     * The system hands these bytes back later in ApplicationExitInfo.processStateSummary. Below
     * API 30 nothing is published.
     */
    private fun publishSystemContext() {
        if (Build.VERSION.SDK_INT < 30) return
        try {
            app.getSystemService(ActivityManager::class.java).setProcessStateSummary(
                JSONObject()
                    .put("s", sessionId)
                    .put("u", context.optLong("user_id"))
                    .toString()
                    .toByteArray()
            )
        } catch (error: Throwable) {
            Log.w(TAG, "System exit context unavailable", error)
        }
    }

    /**
     * Moves a single crash stored in shared preferences into the queue. The id comes from its
     * timestamp and stack, so a repeated migration is deduplicated.
     */
    private fun migrateLegacyLocked() {
        val preferences = app.getSharedPreferences("umut_native_crash", Context.MODE_PRIVATE)
        val stack = preferences.getString("stack", "").orEmpty()
        if (stack.isEmpty()) return
        val occurredAt = preferences.getLong("timestamp", 0L)
        val id = "android-legacy-${digest("$occurredAt:$stack")}"
        val snapshot = JSONObject()
            .put("user_id", 0)
            .put("app_version", preferences.getString("app_version", ""))
            .put("build_number", preferences.getInt("build_number", 0))
        val event = event(id, occurredAt, snapshot)
            .put("issue_type", "crash")
            .put("native_source", "android_uncaught_exception")
            .put("stack", stack.take(12000))
            .put("message", stack.lineSequence().first().take(1000))
            .put("native_details", JSONObject()
                .put("native_crash_confirmed", true)
                .put("user_attribution", "unknown_event_user"))
        // The preferences are cleared only when the journal write succeeds, so a failed write
        // keeps the old record.
        if (enqueueLocked(event)) preferences.edit().clear().commit()
    }

    /**
     * Returns whether the journal was written. An id that is already known changes nothing but
     * still writes.
     */
    private fun enqueueLocked(event: JSONObject): Boolean {
        val id = event.getString("native_report_id")
        if (known(id)) return persistLocked()
        // Keeps only the newest 20 events; older ones are dropped and remembered, so a tombstone
        // still on disk is not queued again.
        val queued = objects(state.optJSONArray("pending")) + event
        // For example, 20 pending plus 1 new gives 21 entries: the oldest one is dropped and
        // recorded under dropped.
        queued.dropLast(MAX_PENDING).forEach { remember("dropped", it.getString("native_report_id")) }
        val pending = queued.takeLast(MAX_PENDING)
        state.put("pending", JSONArray(pending))
        return persistLocked()
    }

    /**
     * observed_exits is not checked here; exit records use their own list.
     */
    private fun known(id: String): Boolean =
        id in strings(state.optJSONArray("acknowledged")) ||
            id in strings(state.optJSONArray("dropped")) ||
            objects(state.optJSONArray("pending")).any { it.optString("native_report_id") == id }

    /**
     * Moves the id to the end without duplicates and keeps the newest 256 ids. Ids pushed out are
     * forgotten and could be queued again.
     */
    private fun remember(key: String, id: String) {
        state.put(key, JSONArray((strings(state.optJSONArray(key)).filterNot { it == id } + id).takeLast(256)))
    }

    /**
     * On failure, failWrite discards the partial write and the previous journal stays. The
     * in-memory state keeps its changes, and the caller decides whether to undo them.
     */
    private fun persistLocked(): Boolean {
        var output: FileOutputStream? = null
        return try {
            output = file.startWrite()
            output.write(state.toString().toByteArray())
            file.finishWrite(output)
            true
        } catch (error: Exception) {
            file.failWrite(output)
            Log.w(TAG, "Diagnostic persistence failed", error)
            false
        }
    }

    /**
     * A null array gives an empty list, and entries that are not objects are skipped.
     */
    private fun objects(array: JSONArray?): List<JSONObject> =
        array?.let { (0 until it.length()).mapNotNull(it::optJSONObject) } ?: emptyList()

    private fun strings(array: JSONArray?): List<String> =
        array?.let { (0 until it.length()).map(it::optString) } ?: emptyList()

    /**
     * Keeps the first 32 hex characters of the SHA-256 hash, which is 128 bits.
     */
    private fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") {
            "%02x".format(it)
        }.take(32)

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe. Times are
     * formatted in UTC with millisecond precision.
     */
    private fun isoTime(value: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(value))

    /**
     * Expects a numeric zone offset such as +0800. A null, missing or mismatched value returns
     * null.
     */
    private fun parseTime(value: String?): Long? = try {
        value?.let { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(it)?.time }
    } catch (_: Throwable) {
        null
    }

    /**
     * JSON null becomes null and nested objects are converted recursively. Arrays become lists one
     * level deep, so objects inside them stay JSON types.
     */
    private fun toMap(value: JSONObject): Map<String, Any?> =
        value.keys().asSequence().associateWith {
            when (val item = value.get(it)) {
                JSONObject.NULL -> null
                is JSONObject -> toMap(item)
                is JSONArray -> (0 until item.length()).map(item::opt)
                else -> item
            }
        }
}

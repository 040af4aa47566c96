/*
 * Lets the Flutter side save a diagnostic snapshot through the system document picker, answering
 * each MethodChannel call at most once. export validates the path, stores the request as the
 * single pending Export and launches ACTION_CREATE_DOCUMENT. The activity-result callback then
 * copies the file on one background thread and posts the outcome back to the main thread. Every
 * answer goes through complete, which delivers only for the request still pending, so a result
 * arriving after close is dropped. close marks the exporter unusable, fails any pending call and
 * shuts the worker down.
 */
package com.taltanex.UMUTFILIM

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

class DiagnosticLogExporter(private val activity: FragmentActivity) {
  private val handler = Handler(Looper.getMainLooper())
  private val worker = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "umut-diagnostic-export").apply { isDaemon = true }
  }
  private var pending: Export? = null
  private var destroyed = false
  /**
   * Registered during construction because activity result launchers have to be registered before
   * the activity is started.
   */
  private val launcher =
    activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { outcome ->
      val request = pending ?: return@registerForActivityResult
      val destination = outcome.data?.data
      when {
        // Cancellation is checked first so that backing out of the picker reports success(false)
        // rather than an error.
        outcome.resultCode == Activity.RESULT_CANCELED -> complete(request) { it.success(false) }
        outcome.resultCode != Activity.RESULT_OK || destination == null -> {
          complete(request) { it.error("export_destination", "No export destination was selected", null) }
        }
        else -> {
          val resolver = activity.applicationContext.contentResolver
          val cacheDirectory = activity.cacheDir
          worker.execute {
            val failure =
              runCatching {
                // The path is validated again on the worker because the snapshot may have changed
                // since export checked it.
                val source = DiagnosticExportSource.resolve(cacheDirectory, request.source.path)
                source.inputStream().use { input ->
                  resolver.openOutputStream(destination, "wt")?.use(input::copyTo)
                    ?: throw IOException("Unable to open the export destination")
                }
              }.exceptionOrNull()
            // Posting back to the main thread means pending is only read and cleared on that
            // thread, and the Flutter result is answered there.
            handler.post {
              complete(request) {
                if (failure == null) {
                  it.success(true)
                } else {
                  it.error("export_write_failed", "Unable to save the diagnostic log", null)
                }
              }
            }
          }
        }
      }
    }

  fun export(path: String?, result: MethodChannel.Result) {
    if (destroyed || activity.isFinishing || activity.isDestroyed) {
      result.error("export_unavailable", "The export screen is no longer available", null)
      return
    }
    // Only one export can run at a time, because pending holds a single request.
    if (pending != null) {
      result.error("export_busy", "A diagnostic export is already in progress", null)
      return
    }
    val source =
      try {
        DiagnosticExportSource.resolve(activity.cacheDir, path)
      } catch (_: Exception) {
        result.error("invalid_export_path", "The diagnostic snapshot is unavailable", null)
        return
      }
    val request = Export(source, result)
    pending = request
    try {
      launcher.launch(
        Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
          addCategory(Intent.CATEGORY_OPENABLE)
          type = "text/plain"
          putExtra(Intent.EXTRA_TITLE, source.name)
        },
      )
    } catch (_: Exception) {
      // Going through complete clears pending, so a failed launch does not block later exports.
      complete(request) { it.error("export_picker_unavailable", "Unable to open the system file picker", null) }
    }
  }

  fun close() {
    destroyed = true
    pending?.let { complete(it) { result -> result.error("export_interrupted", "The diagnostic export screen was closed", null) } }
    worker.shutdown()
  }

  /**
   * Clears pending before delivering, and delivers only if request is still the pending one, so no
   * request is answered twice.
   */
  private fun complete(request: Export, deliver: (MethodChannel.Result) -> Unit) {
    if (pending != request) {
      return
    }
    pending = null
    deliver(request.result)
  }

  private data class Export(val source: File, val result: MethodChannel.Result)
}

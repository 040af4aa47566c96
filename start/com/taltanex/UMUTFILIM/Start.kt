/*
 * Starts the app's launcher activity under Robolectric on a 360x720dp xhdpi screen and saves its
 * first frame as a PNG. The activity class comes from the manifest's launch intent. setup() takes
 * it through to resumed. Posted main-thread work is then run, and the decor view is drawn into a
 * bitmap of its own size.
 */
package com.taltanex.UMUTFILIM

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start: Android's launcher intent from the manifest, run under Robolectric; what the first
 * screen shows is written to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class Start {
  @Test
  fun start() {
    val context = RuntimeEnvironment.getApplication()
    // The !! fails the test when the manifest declares no launcher activity for this package.
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(launch.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(type, launch).setup().get()
    // Runs tasks posted during setup, so that work queued from the first draw pass is done before
    // the capture.
    ShadowLooper.idleMainLooper()
    val root = activity.window.decorView
    // createBitmap throws when the width or height is zero, so the decor view must already be laid
    // out here.
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    // A relative path resolves against the working directory, and the target folder has to exist
    // for the write to succeed.
    val file = File("target/start.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Started ${type.simpleName}; screenshot: ${file.absolutePath}")
  }
}

/*
 * Wraps the Flutter fragment's view in a frame and lays a white splash image over the Flutter
 * surface. The image stays until Flutter reports its first displayed frame, then it is removed and
 * its drawable released.
 */
package com.taltanex.UMUTFILIM

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import io.flutter.embedding.android.FlutterFragment

class StartupFlutterFragment : FlutterFragment() {
  private var startupImage: ImageView? = null
  private var flutterUiDisplayed = false

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // Changes the fragment argument before the superclass builds its view, so the first Android
    // draw is not held back; the splash image covers that gap.
    requireArguments().putBoolean("should_delay_first_android_view_draw", false)
    val flutterView = super.onCreateView(inflater, container, savedInstanceState) ?: return null
    return FrameLayout(requireContext()).apply {
      addView(flutterView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
      // Skipped once Flutter has already displayed for this view.
      if (!flutterUiDisplayed) {
        startupImage = ImageView(context).apply {
          setBackgroundColor(Color.WHITE)
          setImageResource(R.drawable.launch_splash)
          scaleType = ImageView.ScaleType.FIT_CENTER
          importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }.also {
          addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
      }
    }
  }

  override fun onFlutterUiDisplayed() {
    super.onFlutterUiDisplayed()
    flutterUiDisplayed = true
    startupImage?.let { image ->
      (image.parent as? ViewGroup)?.removeView(image)
      image.setImageDrawable(null)
    }
    startupImage = null
  }

  override fun onDestroyView() {
    startupImage = null
    // Reset so that a recreated view shows the splash again until Flutter draws.
    flutterUiDisplayed = false
    super.onDestroyView()
  }
}

// Stand-in for Flutter's FlutterFragmentActivity: shows the FlutterFragment that
// createFlutterFragment gives, whose engine is handed to configureFlutterEngine.
package io.flutter.embedding.android

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : FragmentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(FrameLayout(this).apply { id = FRAGMENT_CONTAINER_ID })
    if (supportFragmentManager.findFragmentByTag(TAG_FLUTTER_FRAGMENT) == null) {
      supportFragmentManager.beginTransaction()
        .add(FRAGMENT_CONTAINER_ID, createFlutterFragment(), TAG_FLUTTER_FRAGMENT)
        .commitNow()
    }
  }

  protected open fun createFlutterFragment(): FlutterFragment = FlutterFragment().apply { arguments = Bundle() }

  /**
   * This is empty in this stub, whereas Flutter's version registers the app's generated plugins on
   * the engine.
   */
  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

  companion object {
    val FRAGMENT_CONTAINER_ID = View.generateViewId()
    const val TAG_FLUTTER_FRAGMENT = "flutter_fragment"
  }
}

// Stand-in for Flutter's FlutterFragment: it owns a stand-in engine and shows a plain view in place
// of the Flutter view, reporting onFlutterUiDisplayed once that view has passed its first draw.
package io.flutter.embedding.android

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragment : Fragment() {
  var flutterEngine: FlutterEngine? = null
    private set

  override fun onAttach(context: Context) {
    super.onAttach(context)
    flutterEngine = FlutterEngine(context).also { (activity as? FlutterFragmentActivity)?.configureFlutterEngine(it) }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
    View(requireContext()).apply {
      setBackgroundColor(Color.rgb(18, 18, 18))
      // The first frame: reported once the view has passed its first draw pass.
      viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
          viewTreeObserver.removeOnPreDrawListener(this)
          post { onFlutterUiDisplayed() }
          return true
        }
      })
    }

  open fun onFlutterUiDisplayed() {}

  override fun onDetach() {
    flutterEngine?.destroy()
    flutterEngine = null
    super.onDetach()
  }
}

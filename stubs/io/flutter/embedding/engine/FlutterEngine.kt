// Stand-in for Flutter's engine: no Dart VM or renderer, only the messenger and the plugin registry.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
  val dartExecutor = DartExecutor()
  val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger))

  fun destroy() = plugins.removeAll()

  class DartExecutor {
    val binaryMessenger = BinaryMessenger()
  }

  class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val attached = mutableListOf<FlutterPlugin>()

    /**
     * Adding the same plugin twice attaches it twice here, whereas Flutter's registry skips a
     * plugin whose class is already registered.
     */
    fun add(plugin: FlutterPlugin) {
      attached += plugin
      plugin.onAttachedToEngine(binding)
    }

    fun removeAll() {
      attached.forEach { it.onDetachedFromEngine(binding) }
      attached.clear()
    }
  }
}

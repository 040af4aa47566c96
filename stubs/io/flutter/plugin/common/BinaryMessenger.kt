// Stand-in for Flutter's BinaryMessenger (the Flutter engine can't run here). It is where the Dart
// side plugs in: callFromDart calls a channel as Dart would, and toDart sees what native code sends.
package io.flutter.plugin.common

class BinaryMessenger {
  internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

  /** Receives each invokeMethod that native code sends to Dart, with its channel name. */
  var toDart: ((channel: String, call: MethodCall) -> Unit)? = null

  fun callFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
    handlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
  }
}

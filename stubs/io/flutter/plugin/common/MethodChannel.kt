// Stand-in for Flutter's MethodChannel: calls pass through the stand-in BinaryMessenger unencoded.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) {
    if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
  }

  /**
   * This stub uses no codec, so arguments that Flutter's StandardMessageCodec would reject with an
   * exception pass through.
   */
  fun invokeMethod(method: String, arguments: Any?) {
    messenger.toDart?.invoke(name, MethodCall(method, arguments))
  }
}

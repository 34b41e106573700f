// Stand-in for Flutter's method channels: calls and replies pass as objects, not encoded bytes.
// BinaryMessenger keeps each channel's handler; send is the Dart side's way to call a method on a
// named channel and get its reply.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.handlers[name] = handler
    }
}

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    /** A channel with no handler answers not implemented; a handler's exception comes back as an error. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(call, result)
        } catch (e: RuntimeException) {
            result.error("error", e.toString(), null)
        }
    }
}

package com.rallavo.rallavo_ringtones_app

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Dart side for the start and the tests: sends a method call on a named channel through
 * the stand-in messenger of a started MainActivity, and waits a little for its reply.
 */
class Dart(val activity: MainActivity) {
    class Reply : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var text = "no reply yet"

        override fun success(result: Any?) = answer(result, result.toString())

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            answer(null, "error $errorCode: $errorMessage")

        override fun notImplemented() = answer(null, "not implemented")

        private fun answer(value: Any?, text: String) {
            check(!answered) { "Reply already submitted" }
            answered = true
            this.value = value
            this.text = text
        }
    }

    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), reply)
        // A reply posted from a worker thread arrives when the main looper is idled.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (reply.answered) return reply
            Thread.sleep(10)
        }
        return reply
    }
}

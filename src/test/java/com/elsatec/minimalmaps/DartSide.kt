package com.elsatec.minimalmaps

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** The answer that the Dart side gets for one call, once it comes. */
class Answer(val method: String) : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var error: String? = null

    override fun success(result: Any?) {
        done = true
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        done = true
        error = "$errorCode $errorMessage"
    }
}

/** Plays the Dart side's invokeMethod on the app's channel, then runs what the main looper holds. */
fun MainActivity.call(method: String, arguments: Map<String, Any?> = emptyMap()): Answer {
    val answer = Answer(method)
    flutterView.send("minimalmaps.elsatec.com/setbg", MethodCall(method, arguments), answer)
    shadowOf(Looper.getMainLooper()).idle()
    return answer
}

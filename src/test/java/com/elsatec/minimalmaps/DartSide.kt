/*
 * Helpers the tests and Start share to drive MainActivity as the Dart side would. call sends a
 * MethodCall through the activity's flutterView on the app's channel, with an Answer as its
 * result, then idles the main looper so that posted work finishes. An Answer still not done after
 * that is waiting on the user or the system. network and schedulerEnabled set and read the device
 * state the calls depend on.
 */
package com.elsatec.minimalmaps

import android.content.ComponentName
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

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
        // A null message prints as the word null, as in "Null argument null".
        error = "$errorCode $errorMessage"
    }

    /** As the start prints it: bytes as "png WxH", strings quoted. */
    override fun toString() = when {
        !done -> "no answer yet"
        error != null -> "error $error"
        else -> "success " + when (val v = value) {
            is ByteArray -> BitmapFactory.decodeByteArray(v, 0, v.size).let { "png ${it.width}x${it.height}" }
            is String -> "\"$v\""
            else -> v.toString()
        }
    }
}

/** Plays the Dart side's invokeMethod on the app's channel, then runs what the main looper holds. */
fun MainActivity.call(method: String, arguments: Map<String, Any?> = emptyMap()): Answer {
    val answer = Answer(method)
    flutterView.send("minimalmaps.elsatec.com/setbg", MethodCall(method, arguments), answer)
    // Without this idle, answers posted back to the main thread would not be set when call
    // returns.
    shadowOf(Looper.getMainLooper()).idle()
    return answer
}

/** The device's active network: a connected one of ConnectivityManager's TYPE_*, or none for null. */
fun network(type: Int?) = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
    .setActiveNetworkInfo(type?.let {
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
    })

/** Whether BgScheduler, which the manifest ships disabled, is enabled to get the boot. */
fun schedulerEnabled() = RuntimeEnvironment.getApplication().let {
    // Only an explicit ENABLED counts; a component whose state was never changed reports DEFAULT,
    // which gives false.
    it.packageManager.getComponentEnabledSetting(ComponentName(it, BgScheduler::class.java)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
}

// Stand-in for the Flutter embedding's io.flutter.view.FlutterView as the binary messenger: it keeps
// each channel's handler and lets the Dart side (played by the start and by tests) send a call.
package io.flutter.view

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterView {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        handlers[channel] = handler
    }

    /** The Dart side's invokeMethod: the answer comes to result, now or later. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // A channel with no handler leaves result uncalled, where Flutter fails the Dart call.
        handlers[channel]?.onMethodCall(call, result)
    }
}

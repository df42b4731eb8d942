// Stand-in for the Flutter embedding's io.flutter.plugin.common.MethodChannel.
package io.flutter.plugin.common

import io.flutter.view.FlutterView

class MethodChannel(private val messenger: FlutterView, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Flutter's Result also has notImplemented, which this one lacks.
     */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }
}

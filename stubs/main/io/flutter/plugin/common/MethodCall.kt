// Stand-in for the Flutter embedding's io.flutter.plugin.common.MethodCall: a method name and its
// arguments, a map as the Dart side sends them.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Non-map arguments give null here, where Flutter throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

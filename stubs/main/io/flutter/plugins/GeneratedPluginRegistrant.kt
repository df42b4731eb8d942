// Stand-in for io.flutter.plugins.GeneratedPluginRegistrant, which Flutter's tool generates from
// the Dart side's plugins. None are in this project, so it registers none.
package io.flutter.plugins

import io.flutter.app.FlutterActivity

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(registry: FlutterActivity) {
    }
}

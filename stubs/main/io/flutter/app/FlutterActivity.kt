// Stand-in for the Flutter embedding's io.flutter.app.FlutterActivity (the Flutter engine is a
// host, not part of this project): an Activity whose onCreate makes its flutterView.
package io.flutter.app

import android.app.Activity
import android.os.Bundle
import io.flutter.view.FlutterView

open class FlutterActivity : Activity() {
    lateinit var flutterView: FlutterView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike Flutter's, this view loads no Dart code.
        flutterView = FlutterView()
    }
}

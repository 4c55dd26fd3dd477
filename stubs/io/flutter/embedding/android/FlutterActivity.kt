// Stand-in for the Flutter engine's Android embedding (the engine is a host program and is not
// rebuilt): an Activity whose engine exists once super.onCreate has run.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike the real embedding, no configureFlutterEngine call follows.
        flutterEngine = FlutterEngine()
    }
}

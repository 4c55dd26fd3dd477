// Stand-in for the registrant that the Flutter tool generates from the Dart side's plugin list.
// This repository holds no such list, so it registers nothing.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    fun registerWith(engine: FlutterEngine) {}
}

// Stand-in for the Flutter engine: it runs no Dart code, it only holds the messenger through which
// the Dart side's part (a test, or a person by hand) reaches the channels.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

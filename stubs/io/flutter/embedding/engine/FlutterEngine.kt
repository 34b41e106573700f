// Stand-in for Flutter's engine and its Dart executor: no Dart runs here, the executor only holds the
// messenger through which the Dart side (the start's runner, the tests) talks to the channels.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

// Stand-in for Flutter's DartExecutor: it runs no Dart code and holds the messenger only.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

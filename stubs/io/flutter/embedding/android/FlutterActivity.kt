// Stand-in for Flutter's FlutterActivity: no Dart VM runs. Its engine's messenger is where the
// Dart side (the start example, a test) sends method calls and reads what the app pushes.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context

import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    val flutterEngine: FlutterEngine? = FlutterEngine()
    val context: Context? get() = this

    fun getActivity(): Activity = this
}

package com.nordalin.location

import android.os.Looper

import io.flutter.plugin.common.MethodCall

import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start example, not a test: it starts the app through its manifest under Robolectric, plays
 * the Dart side through the Flutter stand-in, calls each channel method once and prints each
 * answer and each call pushed to Dart. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("started ${activity.application.javaClass.simpleName}, then ${activity.javaClass.simpleName}")
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        fun started() = shadowOf(activity).nextStartedActivity.let { "${it.action} ${it.data}" }
        fun call(method: String, arguments: Any? = null) =
            messenger.send("com.nordalin.location/main", MethodCall(method, arguments)) { println("$method answers $it") }

        call("getDeviceIdentity", true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        call("sdcardPath")
        call("androidVersion")
        call("queryPackageNames", listOf(activity.packageName, "", "not.installed"))
        call("isIgnoringBatteryOptimizations")
        call("toBatteryOptimizationsPage")
        println("toBatteryOptimizationsPage starts ${started()}")
        call("chooseContact")
        println("chooseContact starts ${started()}")
        for (pushed in messenger.toDart) println("pushed to Dart: ${pushed.method} ${pushed.arguments}")
    }
}

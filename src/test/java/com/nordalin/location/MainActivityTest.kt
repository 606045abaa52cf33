/*
 * Drives MainActivity through the messenger's channel as the Dart side would: each test sends
 * method calls, then checks the answers collected in order and the calls the app pushed to Dart.
 * JUnit builds a new instance per test, so the activity, answers and pushed calls start fresh each
 * time. Work the app defers runs only when a test idles the main looper.
 */
package com.nordalin.location

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.ContactsContract
import android.provider.Settings
import android.telephony.TelephonyManager

import io.flutter.plugin.common.MethodCall

import java.util.concurrent.TimeUnit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built through setup, so MainActivity has registered its channel handler before any test
     * sends a call.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    /**
     * Each value passed to success is appended in call order, so assertions compare whole lists; a
     * call that answers nothing adds no entry.
     */
    private val answers = ArrayList<Any?>()

    /**
     * The channel name must match the one MainActivity registers, since send looks the handler up
     * with getValue and throws for an unknown name.
     */
    private fun call(method: String, arguments: Any? = null) =
        messenger.send("com.nordalin.location/main", MethodCall(method, arguments)) { answers += it }

    /**
     * Throws if fewer than index plus one calls have been pushed to Dart.
     */
    private fun pushed(index: Int) = messenger.toDart[index].arguments as Map<*, *>

    @Test
    fun startsMyApplicationThenMainActivityWhichAnswersTheChannel() {
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertTrue(activity.application is MyApplication)
        call("androidVersion")
        assertEquals(1, answers.size)
    }

    @Test
    fun isDebugModeReadsTheDebuggableFlag() {
        val application = activity.application as MyApplication
        // Replacing the whole flag word each time leaves the debuggable bit as the only difference
        // between the two checks.
        application.applicationInfo.flags = ApplicationInfo.FLAG_DEBUGGABLE
        assertTrue(application.isDebugMode(application))
        application.applicationInfo.flags = ApplicationInfo.FLAG_HAS_CODE
        assertFalse(application.isDebugMode(application))
    }

    @Test
    fun getDeviceIdentityPushesTheDeviceValuesAndAnErrorWhereTheDeviceHasNoOaid() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        shadowOf(activity.getSystemService(TelephonyManager::class.java)).setImei("861234567890123")
        call("getDeviceIdentity", true)
        // Nothing is pushed until the main looper runs, so the identity push is deferred; idling
        // one second releases it.
        assertTrue(messenger.toDart.isEmpty())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("deviceIdentityResult", messenger.toDart.single().method)
        val values = pushed(0)
        assertEquals("a1b2c3d4", values["androidID"])
        assertEquals("861234567890123", values["imei"])
        assertEquals(Build.MODEL, values["model"])
        // With no oaid setting, oaid is empty and deviceError holds the failure text, while the
        // call itself answers nothing.
        assertEquals("", values["oaid"])
        assertTrue((values["deviceError"] as String).isNotEmpty())
        assertTrue(answers.isEmpty())
    }

    @Test
    fun getDeviceIdentityPushesTheOaidThenTheHeldValuesAtOnce() {
        Settings.Global.putString(activity.contentResolver, "oaid", "oaid-of-the-device")
        call("getDeviceIdentity")
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("oaid-of-the-device", pushed(0)["oaid"])
        // Once the identity is held, a call with false answers an empty string and pushes the held
        // map again at once; the call without arguments answered nothing, and the later looper run
        // pushes a third identical map.
        call("getDeviceIdentity", false)
        assertEquals(listOf(""), answers)
        assertEquals(pushed(0), pushed(1))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(pushed(0), pushed(2))
    }

    @Test
    fun sdcardPathAndAndroidVersionAnswerTheDevicesValues() {
        call("sdcardPath")
        call("androidVersion")
        assertEquals(listOf(Environment.getExternalStorageDirectory().path, Build.VERSION.SDK_INT), answers)
    }

    @Test
    fun queryPackageNamesAnswersTheLabelsOfInstalledPackagesOnly() {
        for ((name, label) in mapOf("com.example.maps" to "Maps", "com.example.chat" to "Chat")) {
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
            })
        }
        // The blank and uninstalled names are left out of the map, and a single string instead of
        // a list answers an empty map.
        call("queryPackageNames", listOf("com.example.maps", "", "com.example.absent", "com.example.chat"))
        call("queryPackageNames", "com.example.maps")
        assertEquals(listOf(mapOf("com.example.maps" to "Maps", "com.example.chat" to "Chat"), emptyMap<String, String>()), answers)
    }

    @Test
    fun isIgnoringBatteryOptimizationsAnswersThePowerSetting() {
        // Robolectric's power manager starts without the exemption, hence false first.
        call("isIgnoringBatteryOptimizations")
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        call("isIgnoringBatteryOptimizations")
        assertEquals(listOf(false, true), answers)
    }

    @Test
    fun toBatteryOptimizationsPageStartsTheSystemPageOnlyWhenTheAppIsNotAllowed() {
        call("toBatteryOptimizationsPage")
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, page.action)
        assertEquals("package:com.nordalin.location", page.dataString)
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        call("toBatteryOptimizationsPage")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun chooseContactAnswersThePickedContactsFirstNumberOrEmpty() {
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        // Contact 1 answers the first of its two numbers, contact 2 its only one, and contact 3,
        // having no phone row, an empty string.
        for (id in 1L..3L) {
            call("chooseContact")
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(2199, picker.requestCode)
            assertEquals(Intent.ACTION_PICK, picker.intent.action)
            val picked = Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id))
            // The pick comes back as the result of the recorded intent, and the activity resolves
            // it through the Contacts provider registered above.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked)
        }
        assertEquals(listOf("555 0101", "555 0102", ""), answers)
    }

    @Test
    fun chooseContactAnswersACancelledPickAndAPickOnAndroidBefore15() {
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        call("chooseContact")
        // A cancelled pick answers an empty string and leaves chooseContactResult null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_CANCELED, null)
        assertNull(activity.chooseContactResult)
        call("chooseContact")
        // Android before 15 calls only the three-argument onActivityResult.
        val picked = Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1))
        // Reflection reaches the protected three-argument overload directly, bypassing
        // receiveResult, so that overload alone must answer the pick with request code 2199.
        Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, 2199, Activity.RESULT_OK, picked)
        assertEquals(listOf("", "555 0101"), answers)
    }
}

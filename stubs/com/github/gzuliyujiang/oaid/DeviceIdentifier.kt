// Stand-in for the device-identifier library: the members that MainActivity calls, reading the
// values from Android. The OAID comes from the phone maker's identifier service, a device; here
// the device setting Settings.Global "oaid" stands in for that service.
package com.github.gzuliyujiang.oaid

import android.app.Application
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

import java.util.UUID

interface IGetter {
    fun onOAIDGetComplete(result: String)

    fun onOAIDGetError(error: Exception)
}

object DeviceIdentifier {
    /** The getters take their Context, so registering holds nothing. */
    fun register(application: Application) {}

    /** "" where the device has no IMEI or refuses it. */
    fun getIMEI(context: Context): String = try {
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).imei ?: ""
    } catch (e: SecurityException) {
        ""
    }

    fun getAndroidID(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** Derived from the device's build fields, so it needs no permission. */
    fun getPseudoID(): String = UUID.nameUUIDFromBytes(
        listOf(Build.BOARD, Build.BRAND, Build.DEVICE, Build.HARDWARE, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT)
            .joinToString("/").toByteArray()
    ).toString()

    /** Made once and kept in the app's preferences. */
    fun getGUID(context: Context): String {
        val preferences = context.getSharedPreferences("device_identifier", Context.MODE_PRIVATE)
        return preferences.getString("guid", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("guid", it).apply() }
    }
}

object DeviceID {
    fun getOAID(context: Context, getter: IGetter) {
        val oaid = Settings.Global.getString(context.contentResolver, "oaid")
        if (oaid.isNullOrEmpty()) getter.onOAIDGetError(IllegalStateException("The device has no OAID"))
        else getter.onOAIDGetComplete(oaid)
    }
}

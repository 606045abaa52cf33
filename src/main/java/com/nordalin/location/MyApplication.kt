/*
 * Application class built on the Baidu map Flutter base class; it installs MultiDex when the base
 * context is attached and offers a helper that reports whether the app is built debuggable.
 */
package com.nordalin.location

import android.content.Context
import android.content.pm.ApplicationInfo

import androidx.multidex.MultiDex

import com.baidu.mapapi.base.BmfMapApplication

class MyApplication : BmfMapApplication() {
    override fun onCreate() {
        super.onCreate()
    }

    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(context)
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load.
        MultiDex.install(context)
    }

    fun isDebugMode(context: Context): Boolean {
        try {
            val applicationInfo: ApplicationInfo = context.getApplicationInfo()
            // Tests FLAG_DEBUGGABLE in ApplicationInfo.flags; any exception gives false.
            if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                return true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }
}

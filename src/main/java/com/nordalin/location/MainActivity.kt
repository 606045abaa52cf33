/*
 * Bridges the Flutter app to Android through one MethodChannel. The handler set in onCreate
 * dispatches on the method name to collect device identifiers, report the storage path and SDK
 * level, map package names to app labels, check or request battery-optimization exemption, and
 * launch a contact picker. Device identifiers are kept in mutable fields and pushed back to Dart
 * asynchronously by sendDeviceResult, not through the call's own result. A contact pick spans two
 * callbacks: its Result is stored in chooseContactResult, and onActivityResult later answers it
 * through handlePickedContact, getContactInfoFromUri and getContactPhone.
 */
package com.nordalin.location

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.ContactsContract
import android.provider.Settings

import androidx.core.net.toUri

import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.github.gzuliyujiang.oaid.IGetter

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel

import java.util.HashMap

class MainActivity : FlutterActivity() {
    /**
     * Created in onCreate; sendDeviceResult uses it, so no push may happen before onCreate has
     * run.
     */
    private lateinit var channel: MethodChannel
    /**
     * Matched in onActivityResult to recognise the contact pick among other activity results.
     */
    private val CONTACT_REQUEST_CODE = 2199
    private val CHANNEL = "com.nordalin.location/main"
    /**
     * These fields start empty and are overwritten by the delayed lookup; each push sends whatever
     * they hold at that moment, so an early push may carry empty strings.
     */
    var imei = ""
    var androidID = ""
    var pseudoID = ""
    var guid = ""
    var oaid = ""
    var deviceError = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs the Flutter engine to be attached already; the !! throws if it is null here.
        channel = MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler { call, result ->
            if (call.method == "getDeviceIdentity") {
                try {
                    // A missing or non-Boolean argument counts as false; when false and an OAID is
                    // already cached, the cached values are pushed and the call answered at once,
                    // yet a fresh lookup still follows.
                    if (!(call.arguments as? Boolean ?: false)) {
                        if (oaid.isNotEmpty()) {
                            sendDeviceResult()
                            result.success("")
                        }
                    }
                    DeviceIdentifier.register(application)
                    // 延时1秒后获取设备标识
                    Handler(Looper.getMainLooper()).postDelayed({
                        try {
                            // 获取IMEI
                            imei = DeviceIdentifier.getIMEI(this)
                            // 获取Android ID
                            androidID = DeviceIdentifier.getAndroidID(this)
                            // 获取伪ID
                            pseudoID = DeviceIdentifier.getPseudoID()
                            // 获取GUID
                            guid = DeviceIdentifier.getGUID(this)
                            // The OAID arrives through a callback; success and error both push the
                            // full map, so Dart gets a deviceIdentityResult event either way.
                            DeviceID.getOAID(this, object : IGetter {
                                override fun onOAIDGetComplete(result: String) {
                                    oaid = result
                                    sendDeviceResult()
                                }

                                override fun onOAIDGetError(error: Exception) {
                                    //获取oaid失败
                                    deviceError = error.toString()
                                    sendDeviceResult()
                                }
                            })
                        } catch (e: Exception) {
                            // An exception in the synchronous lookups stops before the OAID
                            // request, so the push carries only the fields set so far plus the
                            // error text.
                            e.printStackTrace()
                            deviceError = e.toString()
                            sendDeviceResult()
                        }
                    }, 1000) // 1秒延时
                } catch (e: Exception) {
                    // Failures while registering or posting are reported the same way, through the
                    // event rather than the call's result.
                    e.printStackTrace()
                    deviceError = e.toString()
                    sendDeviceResult()
                }
            } else if (call.method == "sdcardPath") {
                // 获取SD卡路径
                result.success(Environment.getExternalStorageDirectory().path)
            } else if (call.method == "androidVersion") {
                // 获取Android版本
                result.success(Build.VERSION.SDK_INT)
            } else if (call.method == "queryPackageNames") {
                // Only names that resolve become keys; unknown packages raise
                // NameNotFoundException and are left out, e.g. ["a.b", ""] with a.b installed
                // gives {a.b: its label}.
                val resultMap = HashMap<String?, String?>()
                // 解析传递过来的参数
                val packageNames = call.arguments as? List<*>
                // A missing or non-list argument is answered with an empty map.
                if (packageNames != null) {
                    for (packageName in packageNames) {
                        if (packageName.toString().isNotEmpty()) {
                            try {
                                // 获取包管理器
                                val packageManager = context!!.packageManager
                                // 获取应用信息
                                val applicationInfo = packageManager.getApplicationInfo(packageName.toString(), 0)
                                // 获取应用名称
                                val appName = packageManager.getApplicationLabel(applicationInfo)
                                // 放入结果Map
                                resultMap[packageName.toString()] = appName.toString()
                            } catch (ignored: PackageManager.NameNotFoundException) {
                                // 未找到应用
                            }
                        }
                    }
                }
                result.success(resultMap)
            } else if (call.method == "isIgnoringBatteryOptimizations") {
                // 查看是否已把APP加到电池白名单里面
                result.success(this@MainActivity.checkBatteryOptimizationStatus())
            } else if (call.method == "toBatteryOptimizationsPage") {
                // 获取PowerManager
                val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                // 检查是否已加入白名单
                if (!powerManager.isIgnoringBatteryOptimizations(getActivity().packageName)) {
                    // 未加入白名单就打开设置页面
                    val intent = Intent()
                    // Opens the system request to exempt this package; only reached when it is not
                    // exempt yet.
                    intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    // 设置包名Uri
                    intent.data = "package:${getActivity().packageName}".toUri()
                    startActivity(intent)
                }
            } else if (call.method == "chooseContact") {
                // Kept so onActivityResult can answer later; a second chooseContact before the
                // first returns replaces it.
                this@MainActivity.chooseContactResult = result
                // 启动系统通讯录Activity
                val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
                startActivityForResult(intent, CONTACT_REQUEST_CODE)
            }
        }
    }

    // 检查是否已加入电池白名单
    private fun checkBatteryOptimizationStatus(): Boolean {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // True when the system already exempts this package from battery optimization.
        return powerManager.isIgnoringBatteryOptimizations(packageName)
    }

    /**
     * Sends all stored identifiers plus brand, manufacturer and model as one map to Dart's
     * deviceIdentityResult handler.
     */
    fun sendDeviceResult() {
        channel.invokeMethod(
            "deviceIdentityResult",
            mapOf(
                "imei" to imei,
                "androidID" to androidID,
                "pseudoID" to pseudoID,
                "guid" to guid,
                "oaid" to oaid,
                "deviceError" to deviceError,
                "brand" to Build.BRAND,
                "manufacturer" to Build.MANUFACTURER,
                "model" to Build.MODEL // 添加型号
            )
        )
    }

    /**
     * Pending Flutter result for the contact pick; cleared after each answer so a later activity
     * result cannot reply twice.
     */
    var chooseContactResult: MethodChannel.Result? = null
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes get only the superclass handling.
        if (requestCode == CONTACT_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                // 选择联系人成功，处理返回的数据
                try {
                    val contactUri = data.data
                    // 处理选择的联系人信息
                    handlePickedContact(contactUri)
                } catch (e: Exception) {
                    // Any failure while reading the contact still answers with an empty string.
                    chooseContactResult?.success("")
                }
            } else {
                // A cancelled pick, or one without data, is answered with an empty string.
                chooseContactResult?.success("")
            }
            chooseContactResult = null
        }
    }

    /**
     * 处理选择的联系人信息
     * @param contactUri 联系人URI
     */
    private fun handlePickedContact(contactUri: Uri?) {
        // Covers a result Intent that carries no URI.
        if (contactUri == null) {
            chooseContactResult?.success("")
            return
        }
        val phone = this.getContactInfoFromUri(contactUri)
        chooseContactResult?.success(phone)
    }

    /**
     * 从联系人URI获取联系人信息
     * @param contactUri 联系人URI
     * @return 联系人信息字符串
     */
    private fun getContactInfoFromUri(contactUri: Uri): String {
        var phone: String = ""
        // 查询联系人基本信息
        val cursor = contentResolver.query(contactUri, null, null, null, null)
        if (cursor != null) {
            cursor.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID)
                    // getColumnIndex returns -1 when the column is absent; the phone then stays
                    // empty.
                    if (idIndex != -1) {
                        val contactId = cursor.getString(idIndex)
                        phone = this.getContactPhone(contactId)
                    }
                }
            }
        }
        return phone
    }

    /**
     * 获取联系人电话号码
     * @param contactId 联系人ID
     * @return 电话号码字符串
     */
    private fun getContactPhone(contactId: String?): String {
        var phone = ""
        if (!contactId.isNullOrEmpty()) {
            // Selects phone rows whose CONTACT_ID equals the id, passed as a bound argument rather
            // than concatenated into the selection.
            val phoneCursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                arrayOf(contactId),
                null
            )
            phoneCursor?.use { phoneCursor ->
                if (phoneCursor.moveToFirst()) {
                    val numberIndex =
                        phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    if (numberIndex != -1) {
                        val number = phoneCursor.getString(numberIndex)
                        // A null NUMBER value keeps the empty default.
                        if (number != null) {
                            phone = number
                        }
                    }
                }
            }
            phoneCursor?.close()
        }
        return phone
    }
}

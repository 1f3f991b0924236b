/*
 * Reads device identifiers and build details from platform APIs. Identifiers that the platform may
 * refuse come back as null, or as an empty string for ANDROID_ID, instead of throwing.
 */
package com.drarira.appmanager.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.net.NetworkInterface

/**
 * Device identifiers and details sent with a registration.
 */
object DeviceInfo {

    /**
     * An absent ANDROID_ID becomes an empty string rather than null.
     */
    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /**
     * Null when the platform withholds the serial number, as it does for ordinary apps since Android 10.
     */
    @SuppressLint("HardwareIds", "MissingPermission")
    fun getSerialNumber(): String? = try {
        // An empty value or Build.UNKNOWN counts as missing.
        Build.getSerial().takeIf { it.isNotEmpty() && it != Build.UNKNOWN }
    } catch (_: SecurityException) {
        null
    }

    /**
     * The Wi-Fi interface's hardware address; null when the platform withholds it, as it does since Android 11.
     */
    fun getMacAddress(): String? = try {
        // Each byte becomes two lowercase hex digits, negative bytes included, so 0x0a and 0xff
        // give 0a:ff; an empty address becomes null.
        NetworkInterface.getByName("wlan0")?.hardwareAddress
            ?.joinToString(":") { "%02x".format(it) }
            ?.takeIf { it.isNotEmpty() }
    } catch (_: Exception) {
        null
    }

    fun getDeviceBrand(): String = Build.BRAND

    fun getDeviceModel(): String = Build.MODEL

    fun getAndroidVersion(): String = Build.VERSION.RELEASE

    fun getDeviceFingerprint(): String = Build.FINGERPRINT
}

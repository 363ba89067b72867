package com.jalvafen.api.analytics.utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import com.jalvafen.api.analytics.AnalyticsConstants
import com.jalvafen.api.analytics.SensorData
import com.jalvafen.api.analytics.model.FormSession
import com.jalvafen.api.analytics.model.PostPayLoad
import java.io.File
import java.util.UUID

object Utils {
    /** A random UUID without dashes: 32 characters, so it passes the session ID rule. */
    fun getUUID(): String = UUID.randomUUID().toString().replace("-", "")

    /**
     * Checked again on every read: test-keys in the build tags, or any of these su paths exists.
     */
    val isDeviceRooted: Boolean
        get() = Build.TAGS?.contains("test-keys") == true ||
                listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su")
                    .any { File(it).exists() }

    /**
     * A new payload from the current values on every read, and any field may be null.
     */
    val postPayload: PostPayLoad
        get() = PostPayLoad(
            AnalyticsConstants.deviceData,
            AnalyticsConstants.formSession,
            AnalyticsConstants.merchantId,
            AnalyticsConstants.sessionId
        )

    fun logException(tag: String, e: Exception) {
        Log.e(tag, e.toString(), e)
    }

    fun addOrientationSession(formSession: FormSession?, context: Context) {
        // Anything but landscape, an undefined orientation included, counts as portrait.
        formSession?.orientation =
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
    }

    fun addSensorData(formSession: FormSession, context: Context) {
        // A copy, so sensor events after this call do not change the session's map.
        formSession.sensor_data = HashMap(SensorData.getSensorDataObj(context).latestValues)
    }

    /** Rule 1: merchant ID, six digits. Rule 2: session ID, 1 to 32 letters, digits, '-' or '_'. */
    fun validateWithRegex(rule: Int, value: String): Boolean = when (rule) {
        // matches needs the whole string, so "1234567" fails rule 1. Any other rule number gives
        // false.
        1 -> Regex("\\d{6}").matches(value)
        2 -> Regex("[A-Za-z0-9_-]{1,32}").matches(value)
        else -> false
    }

    fun isPermissionGranted(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}

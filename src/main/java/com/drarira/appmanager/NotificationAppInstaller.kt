/*
 * Turns a downloaded APK file into a posted notification whose tap opens the system installer.
 * installApk builds a content URI through the app's FileProvider and wraps a view intent for it in
 * an immutable PendingIntent. It then asks for the notification permission where the platform
 * needs it, makes sure the channel exists, and posts under one fixed id.
 */
package com.drarira.appmanager

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import java.io.File

/**
 * Posts a notification that opens the system package installer for a downloaded APK.
 */
class NotificationAppInstaller(private val activity: Activity) {

    fun installApk(file: File) {
        // The authority must match the provider declared as the package name plus .fileprovider;
        // getUriForFile throws for a file outside the provider's shared paths.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI without file access of its
            // own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val pendingIntent = PendingIntent.getActivity(
            activity, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // From Android 13 the notification shows only once the user allows notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        // Without a NotificationManager nothing is posted and the call ends quietly.
        val manager = activity.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "In\u0161tal\u00e1cia aplik\u00e1ci\u00ed", NotificationManager.IMPORTANCE_HIGH)
        )
        val notification = NotificationCompat.Builder(activity, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Aplik\u00e1cia je stiahnut\u00e1")
            .setContentText("\u0164uknite pre in\u0161tal\u00e1ciu ${file.name}")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // Reusing NOTIFICATION_ID replaces an earlier install notification instead of stacking a
        // second one.
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        const val CHANNEL_ID = "app_install"
        const val NOTIFICATION_ID = 1
    }
}

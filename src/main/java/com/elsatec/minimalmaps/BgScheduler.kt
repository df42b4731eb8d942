/*
 * Once the boot broadcast arrives, reads the refresh interval from the Flutter preferences and
 * registers an inexact repeating alarm that starts BgService, as a foreground service from Android
 * O onward. Other intent actions are ignored.
 */
package com.elsatec.minimalmaps

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class BgScheduler : BroadcastReceiver() {
    private val logTag = "MinimalMapsBGScheduler"
    private val requestCode = 813591

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED) {
            Log.i(logTag, "Received boot broadcast")
            val prefs =
                context?.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // The interval is stored in minutes. The default 30 gives 30 × 60 × 1000 = 1,800,000
            // ms, used as both the first delay and the period.
            val updateInterval = (prefs?.getLong("flutter.updateInterval", 30) ?: 30L) * 60 * 1000

            val alarmManager = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntent = Intent(context, BgService::class.java).let {
                // The request code and target intent are the same on every boot, so
                // FLAG_UPDATE_CURRENT reuses one PendingIntent and the alarm set below replaces
                // any earlier one for it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) PendingIntent.getForegroundService(
                    context,
                    requestCode,
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
                else PendingIntent.getService(
                    context,
                    requestCode,
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            alarmManager.setInexactRepeating(
                AlarmManager.RTC,
                System.currentTimeMillis() + updateInterval,
                updateInterval,
                pendingIntent
            )
        }
    }
}

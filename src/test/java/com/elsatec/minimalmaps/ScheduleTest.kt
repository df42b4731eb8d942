/*
 * Checks the alarm that startBg, updateInterval, stopBg and a boot schedule for BgService, read
 * through Robolectric's AlarmManager shadow, and whether BgScheduler is enabled alongside it.
 * Intervals are minutes from the flutter.updateInterval preference, stored as a Long, and 30 is
 * what startBg uses when none is saved.
 */
package com.elsatec.minimalmaps

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.setupActivity(MainActivity::class.java)
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /**
     * interval is in milliseconds: 1,800,000 ms gives 30.
     */
    private fun minutes(alarm: ShadowAlarmManager.ScheduledAlarm) = alarm.interval / 60_000

    @Test
    fun startBgSchedulesTheAlarmThatStartsBgService() {
        assertEquals("success null", activity.call("startBg").toString())
        assertTrue(schedulerEnabled())
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC, alarm.type)
        assertEquals(30L, minutes(alarm))
        // The first run is one interval from now, within five seconds.
        assertEquals(30 * 60_000.0, (alarm.triggerAtTime - System.currentTimeMillis()).toDouble(), 5_000.0)

        val operation = shadowOf(alarm.operation)
        assertTrue(operation.isForegroundService)
        // Building the service from the alarm's saved intent shows that onCreate posts a
        // foreground notification with the app's icon.
        val service = Robolectric.buildService(BgService::class.java, operation.savedIntent).create().get()
        assertEquals(R.drawable.ic_stat_name, shadowOf(service).lastForegroundNotification.smallIcon.resId)
    }

    @Test
    fun updateIntervalReschedulesOnlyAnExistingAlarm() {
        assertEquals("success null", activity.call("updateInterval").toString())
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // With no alarm in place, updateInterval schedules nothing and leaves BgScheduler
        // disabled.
        assertTrue(!schedulerEnabled())

        activity.call("startBg")
        prefs.edit().putLong("flutter.updateInterval", 60).commit()
        assertEquals("success null", activity.call("updateInterval").toString())
        assertEquals(60L, minutes(alarms.scheduledAlarms.single()))
        assertTrue(schedulerEnabled())
    }

    @Test
    fun stopBgCancelsTheAlarm() {
        assertEquals("success null", activity.call("stopBg").toString())
        activity.call("startBg")
        assertEquals("success null", activity.call("stopBg").toString())
        assertTrue(!schedulerEnabled())
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // After stopBg, updateInterval does not bring the alarm back.
        activity.call("updateInterval")
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun bootReschedulesFromTheSavedInterval() {
        prefs.edit().putLong("flutter.updateInterval", 45).commit()
        // Calling onReceive directly skips the manifest's enabled state; any action but
        // BOOT_COMPLETED schedules nothing.
        BgScheduler().onReceive(app, Intent(Intent.ACTION_BATTERY_LOW))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        BgScheduler().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(45L, minutes(alarm))
        // The first run is 45 minutes away, not 30, so the saved interval sets both the period and
        // the first trigger.
        assertEquals(45 * 60_000.0, (alarm.triggerAtTime - System.currentTimeMillis()).toDouble(), 5_000.0)
    }
}

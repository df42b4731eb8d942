/*
 * Reads the script file line by line, skipping blanks and # lines, and hands each line's first
 * word and its rest to the inner play, which acts for the Dart side, the user or the system. After
 * each line the main looper is idled and report prints only what changed since it last printed:
 * finished answers, started activities, alarms, BgScheduler's state, newly set wallpapers and new
 * log lines. The fields hold that last-printed state, seeded right after MainActivity is set up.
 */
package com.elsatec.minimalmaps

import android.app.Activity
import android.app.AlarmManager
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import hostfix.WallpaperManagerShadow
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The start: launches MainActivity under Robolectric and plays the script named by -Dscript, the
 * Dart side's calls and what the user and the system do, printing after each line what comes back
 * and what changed. It plays the host's part only, and runs only when named: -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val waiting = mutableListOf<Answer>()
    private var picker: Intent? = null
    private var logsShown = 0
    /**
     * Needs alarmManager, so it must stay declared after it, since property initialisers run in
     * order.
     */
    private var alarms = describeAlarms()
    private var schedulerEnabled = schedulerEnabled()
    /**
     * A copy, so report can tell a newly set bitmap from the one seen before by identity.
     */
    private var wallpapers = HashMap(WallpaperManagerShadow.wallpapers)

    @Test
    fun play() {
        val script = System.getProperty("script") ?: error("name a script with -Dscript=FILE")
        for (line in File(script).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // Appending "" gives a second element for a one-word line, so "boot" plays with an
            // empty rest.
            val (command, rest) = (line.split(Regex("\\s+"), 2) + "").let { it[0] to it[1] }
            play(command, rest)
            shadowOf(Looper.getMainLooper()).idle()
            report()
        }
    }

    private fun play(command: String, rest: String) {
        val words = rest.split(Regex("\\s+"))
        when (command) {
            "call" -> {
                // The arguments are the JSON object after the method name; with no space after it,
                // as in "call startBg", they are {}.
                val json = JSONObject(rest.substringAfter(" ", "{}"))
                val answer = activity.call(words[0], json.keys().asSequence().associateWith { json.get(it) })
                if (!answer.done) println("  ${answer.method} -> $answer")
                waiting.add(answer)
            }
            "pref" -> app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().apply {
                // Lines read "pref KEY TYPE VALUE" with the flutter. prefix written out; a string
                // value's words are rejoined with single spaces, and an unknown type writes
                // nothing.
                when (words[1]) {
                    "string" -> putString(words[0], words.drop(2).joinToString(" "))
                    "bool" -> putBoolean(words[0], words[2].toBoolean())
                    "int" -> putInt(words[0], words[2].toInt())
                    "long" -> putLong(words[0], words[2].toLong())
                    "float" -> putFloat(words[0], words[2].toFloat())
                }
            }.apply()
            "network" -> network(when (words[0]) {
                "none" -> null
                "wifi" -> ConnectivityManager.TYPE_WIFI
                else -> ConnectivityManager.TYPE_MOBILE
            })
            "screen" -> RuntimeEnvironment.setQualifiers(words[0])
            "desired" -> words[0].split("x").let {
                WallpaperManager.getInstance(app).suggestDesiredDimensions(it[0].toInt(), it[1].toInt())
            }
            "grant" -> shadowOf(app).grantPermissions(permission(words[0]))
            "answer" -> {
                val request = shadowOf(activity).lastRequestedPermission
                val granted = words[0] == "granted"
                // Granting first means permission checks made while handling the result already
                // see the grant.
                if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) {
                        if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                    })
            }
            "pick" -> shadowOf(activity).receiveResult(picker,
                if (words[0] == "cancel") Activity.RESULT_CANCELED else Activity.RESULT_OK,
                if (words[0] == "cancel") null else Intent().setData(Uri.parse(words[0])))
            "location" -> shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
                LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = words[0].toDouble()
                    longitude = words[1].toDouble()
                    // The current time makes this the newest location, which the fused location
                    // client picks among providers.
                    time = System.currentTimeMillis()
                })
            "boot" -> {
                // A reboot clears all alarms; what is scheduled after it is printed.
                shadowOf(alarmManager).scheduledAlarms.forEach { alarmManager.cancel(it.operation!!) }
                // An empty string never equals what describeAlarms returns, which is at least
                // "none", so the next report always prints the alarms.
                alarms = ""
                if (schedulerEnabled()) {
                    BgScheduler().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
                } else println("  BgScheduler is disabled: the boot is not delivered to it")
            }
            "alarm" -> {
                val alarm = shadowOf(alarmManager).peekNextScheduledAlarm()
                if (alarm == null) {
                    println("  no alarm is scheduled")
                    return
                }
                // The service is built from the intent the alarm would fire, and create alone runs
                // onCreate, where the foreground notification is checked.
                val controller = Robolectric.buildService(BgService::class.java, shadowOf(alarm.operation).savedIntent)
                val service = controller.create().get()
                shadowOf(service).lastForegroundNotification?.let {
                    println("  BgService in the foreground: ${it.extras.getString("android.title")}")
                }
                // The alarm stays scheduled, so "alarm" can be played again to start another run.
                controller.startCommand(0, 1)
                shadowOf(Looper.getMainLooper()).idle()
                println(if (shadowOf(service).isStoppedBySelf) "  BgService stopped" else "  BgService still running")
            }
            "wallpaper" -> {
                val which = if (words[0] == "lock") WallpaperManager.FLAG_LOCK else WallpaperManager.FLAG_SYSTEM
                val bitmap = WallpaperManagerShadow.wallpapers[which]
                // Writes the bitmap as PNG to the path given as the second word; PNG ignores the
                // quality of 100.
                if (bitmap == null) println("  no ${words[0]} wallpaper is set")
                else File(words[1]).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            else -> println("  unknown line")
        }
    }

    /**
     * A bare name such as ACCESS_FINE_LOCATION gets the android.permission. prefix; a dotted name
     * is used as it is.
     */
    private fun permission(name: String) = if ("." in name) name else "android.permission.$name"

    /**
     * For example an interval of 1,800,000 ms with its trigger 29.9 minutes away reads "every 30
     * min, first in 30 min".
     */
    private fun describeAlarms() = shadowOf(alarmManager).scheduledAlarms.joinToString("; ") {
        "every ${it.interval / 60_000} min, first in ${Math.round((it.triggerAtTime - System.currentTimeMillis()) / 60_000.0)} min"
    }.ifEmpty { "none" }

    private fun report() {
        // filter makes a new list, so removing from waiting inside the loop does not disturb it.
        waiting.filter { it.done }.forEach {
            println("  ${it.method} -> $it")
            waiting.remove(it)
        }
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            if (intent.action == Intent.ACTION_CREATE_DOCUMENT) picker = intent
            // A chooser is printed with the intent it wraps, whose action, type, title and URI are
            // what get shown.
            val target = if (intent.action == Intent.ACTION_CHOOSER) {
                print("  started chooser \"${intent.getStringExtra(Intent.EXTRA_TITLE)}\" around ")
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            } else intent.also { print("  started ") }
            println("${target.action}, type ${target.type}" +
                (target.getStringExtra(Intent.EXTRA_TITLE)?.let { ", title $it" } ?: "") +
                (target.data?.let { ", uri $it" } ?: ""))
        }
        describeAlarms().takeIf { it != alarms }?.let { alarms = it; println("  alarm: $it") }
        schedulerEnabled().takeIf { it != schedulerEnabled }?.let {
            schedulerEnabled = it
            println("  BgScheduler " + if (it) "enabled" else "disabled")
        }
        for ((which, name) in listOf(WallpaperManager.FLAG_SYSTEM to "system", WallpaperManager.FLAG_LOCK to "lock")) {
            val bitmap = WallpaperManagerShadow.wallpapers[which]
            // Compared by identity, so a bitmap set again is printed even at the same size, and a
            // wallpaper that was removed prints nothing.
            if (bitmap != null && bitmap !== wallpapers[which]) println("  $name wallpaper set: ${bitmap.width}x${bitmap.height}")
        }
        wallpapers = HashMap(WallpaperManagerShadow.wallpapers)
        val logs = ShadowLog.getLogs()
        // Only entries logged since the last report, with a tag containing minimalmaps or starting
        // with MainActivity.
        logs.drop(logsShown).filter { it.tag.contains("minimalmaps", ignoreCase = true) || it.tag.startsWith("MainActivity") }
            .forEach { println("  log ${it.tag}: ${it.msg}") }
        logsShown = logs.size
    }
}

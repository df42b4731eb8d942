/*
 * Connects a Flutter app to Android through one method channel. Dart calls can start or stop a
 * repeating alarm for a background service, render a styled map into the wallpaper, save or share
 * the current wallpaper, ask for permissions, and geocode places or coordinates. Map rendering
 * runs as a chain of callbacks: renderMapWallpaper builds an off-screen lite-mode map view,
 * StyleReadyCallback applies the style, and TileGridCallback splits the visible region into
 * overlapping tiles. drawTiles and MapLoadedCallback then snapshot one tile at a time into a
 * shared bitmap, which is set as the wallpaper before a small PNG preview goes back to Dart. The
 * activity-wide tileIndex carries the position through that chain, and pendingResult holds a
 * channel reply across a storage prompt or the save picker until onRequestPermissionsResult or
 * onActivityResult answers it.
 */
package com.elsatec.minimalmaps

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.location.Address
import android.location.Geocoder
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.DisplayMetrics
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.tasks.OnSuccessListener

import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Hosts the Flutter view and answers its channel calls; the fields below live as long as the
 * activity, so callbacks that outlive a call read and reset them through the activity reference
 * they hold.
 */
class MainActivity: FlutterActivity() {
    private val logTag = "minimalmaps"
    private val mapViewBundleKey = "MapViewBundleKey"
    private var mapBundle: Bundle? = null
    /**
     * Shared by startBgService, updateInterval and stopBg; PendingIntent matches on request code
     * and intent, so the FLAG_NO_CREATE lookups find the very intent startBgService registered
     * with the alarm.
     */
    private val alarmRequestCode = 813591

    /**
     * Must equal the channel name used on the Dart side, or calls never reach the handler set up
     * in onCreate.
     */
    private val channelName = "minimalmaps.elsatec.com/setbg"

    // wallpaper exported in onActivityResult
    private var whichBg = WallpaperManager.FLAG_SYSTEM
    // tile currently drawn by drawTiles
    private var tileIndex = 0

    /**
     * Target tile edge in pixels; TileGridCallback compares the wallpaper area with tileSize
     * squared (1,960,000 pixels) to pick how many times the grid is split.
     */
    private val tileSize = 1400
    private lateinit var fusedLocationClient : FusedLocationProviderClient
    /**
     * Reply parked while the storage permission prompt (request 35) or the save picker (request
     * 36) is open; it holds one reply at a time and the result handlers clear it after answering.
     */
    private var pendingResult: MethodChannel.Result? = null


    /**
     * First step of the render chain: once getMapAsync hands over the map, it applies the style
     * JSON and waits for the first full load at the starting camera before the tile grid is built.
     * Its fields carry the channel reply, output size, view, zoom and wallpaper flag down to the
     * tile callbacks.
     */
    class StyleReadyCallback(
            private val activity: MainActivity,
            private val style: String,
            private val result: MethodChannel.Result,
            private val width: Int,
            private val height: Int,
            private val mapView: MapView,
            private val zoom: Float,
            private val which: Int
    ): OnMapReadyCallback {
        /**
         * Runs after the map has loaded at the start camera, so the projection's visible region
         * describes the whole wallpaper; it turns that region into tile bounds with matching pixel
         * rects and starts drawTiles.
         */
        class TileGridCallback(
                private val outer: StyleReadyCallback,
                private val googleMap: GoogleMap
        ): GoogleMap.OnMapLoadedCallback {
            override fun onMapLoaded() {
                // map is ready, draw tiles then send byte array to dart
                val bitmap = Bitmap.createBitmap(outer.width, outer.height, Bitmap.Config.ARGB_8888)
                // Every tile snapshot is painted through this canvas into bitmap, which is the
                // image finally set as wallpaper.
                val canvas = Canvas(bitmap)

                // get bounds
                val projection = googleMap.projection

                // number of passes, each one halves every column and row of the grid
                val divs = ceil(sqrt((outer.width * outer.height / (outer.activity.tileSize * outer.activity.tileSize)).toDouble())).toInt() - 1

                // Worked numbers for divs: 2160×3840 gives 8,294,400 / 1,960,000 = 4 by integer
                // division, sqrt 2, so divs = 1; 1080×1920 gives 1, so divs = 0; any area under
                // 1,960,000 gives 0, so divs = −1 and the loop below runs zero times, the same as
                // divs = 0.
                Log.d(outer.activity.logTag, "divs: $divs")

                // The camera is still the one from renderMapWallpaper, centred on the requested
                // point at the requested zoom over a view of width×height, so these bounds match
                // the whole bitmap.
                val bounds = projection.visibleRegion.latLngBounds

                // Full-bitmap rectangle; only its edges are read when slicing rows and columns.
                val rect = Rect(0, 0, outer.width, outer.height)
                // grid line longitudes, latitudes and their pixel positions
                var listLon = mutableListOf(bounds.southwest.longitude, bounds.center.longitude, bounds.northeast.longitude)
                var listLat = mutableListOf(bounds.northeast.latitude, bounds.center.latitude, bounds.southwest.latitude)
                var listX = mutableListOf(0, outer.width / 2, outer.width)
                var listY = mutableListOf(0, outer.height / 2, outer.height)
                // Each pass inserts a midpoint between every neighbouring pair, so a list of n
                // lines becomes 2n − 1: 3 lines give 5 after one pass and 9 after two.
                for(i in 0 until divs) {
                    // The west edge and x = 0 start the new lists; each old column then adds its
                    // midpoint and its east edge, so no line is listed twice.
                    val nextLon = mutableListOf(listLon[0])
                    val nextX = mutableListOf(listX[0])
                    for (j in 1 until listLon.size) {
                        // Built only to read a geographic midpoint; its latitudes are the
                        // full-region edges and do not affect the longitude taken from it.
                        val column = LatLngBounds(
                                LatLng(bounds.southwest.latitude, listLon[j - 1]),
                                LatLng(bounds.northeast.latitude, listLon[j]))
                        // Rect.centerX halves with integer division, so x positions stay whole
                        // pixels; a column from 0 to 1081 gives 540.
                        val columnRect = Rect(listX[j - 1], rect.top, listX[j], rect.bottom)
                        nextLon.add(column.center.longitude)
                        nextLon.add(column.northeast.longitude)
                        nextX.add(columnRect.centerX())
                        nextX.add(columnRect.right)
                    }
                    // Rows are split the same way from north to south: the north edge and y = 0
                    // start the lists, and each old row adds its midpoint and south edge.
                    val nextLat = mutableListOf(listLat[0])
                    val nextY = mutableListOf(listY[0])
                    for (j in 1 until listLat.size) {
                        val row = LatLngBounds(
                                LatLng(listLat[j], bounds.southwest.longitude),
                                LatLng(listLat[j - 1], bounds.northeast.longitude))
                        val rowRect = Rect(rect.left, listY[j - 1], rect.right, listY[j])
                        // LatLngBounds.center averages the two latitudes, so each new latitude
                        // lies halfway between its neighbours in degrees.
                        nextLat.add(row.center.latitude)
                        nextLat.add(row.southwest.latitude)
                        nextY.add(rowRect.centerY())
                        nextY.add(rowRect.bottom)
                    }
                    // The new lists replace the old ones only after both axes are split, so each
                    // pass reads the lines of the previous pass.
                    listLat = nextLat
                    listLon = nextLon
                    listX = nextX
                    listY = nextY
                }
                // Reversing the longitude and x lists makes index j run from east to west, so
                // below listX[j] is the left edge and listLon[j] the west edge, which keeps every
                // Rect and LatLngBounds the right way round. listLat and listY are left as they are,
                // because latitude already falls as y rises.
                listX.reverse()
                listLon.reverse()

                // boundsList and rects are filled in the same order, so index k of one describes
                // the same tile as index k of the other; drawTiles and the snapshot callback rely
                // on that pairing.
                val boundsList = ArrayList<LatLngBounds>()
                val rects = ArrayList<Rect>()
                // overlapping tiles, each two grid steps wide and high
                for (i in 2 until listLat.size) {
                    // Because listLon and listX were reversed, j = 2 is the easternmost tile and
                    // growing j moves west, while growing i moves south.
                    for (j in 2 until listLon.size) {
                        boundsList.add(LatLngBounds(LatLng(listLat[i], listLon[j]), LatLng(listLat[i - 2], listLon[j - 2])))
                        // Left is listX[j] and right is listX[j − 2]; with width 1080 and five x
                        // lines the reversed list is 1080, 810, 540, 270, 0, so j = 2 gives the
                        // rect from 540 to 1080.
                        rects.add(Rect(listX[j], listY[i - 2], listX[j - 2], listY[i]))
                    }
                }

                // tileIndex is activity-wide and an earlier render may have stopped after a null
                // snapshot, so the walk restarts from the first tile here.
                outer.activity.tileIndex = 0
                // From here control moves to drawTiles and MapLoadedCallback, whose
                // setOnMapLoadedCallback replaces this callback on the map.
                outer.activity.drawTiles(outer.result, outer.mapView, googleMap, outer.zoom, boundsList, rects, bitmap, canvas, outer.which)
            }
        }

        /**
         * setMapStyle returns false when the style JSON cannot be parsed; the render then ends
         * with an error and no tile is drawn.
         */
        override fun onMapReady(googleMap: GoogleMap) {
            if(!googleMap.setMapStyle(MapStyleOptions(style))) {
                Log.e("MainActivity.setBg", "Couldn't parse style json")
                result.error("-1", "Couldn't parse style json", "Couldn't parse style json")
            } else {
                // Registering a loaded callback defers reading the projection until the styled map
                // has finished loading at its start camera.
                googleMap.setOnMapLoadedCallback(TileGridCallback(this, googleMap))
            }
        }
    }

    // sent back when the address has no locality
    class AddressListLambda(
            addresses: List<Address>
    ) : () -> String {
        /**
         * Called like a function through its () -> String supertype; this implementation yields
         * the empty string.
         */
        override fun invoke(): String {
            return ""
        }
    }

    /**
     * Registers the plugins and the method channel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Comes after super.onCreate so that flutterView exists when the plugins and the channel
        // below attach to it.
        GeneratedPluginRegistrant.registerWith(this)

        if (savedInstanceState != null) {
            // Restores the map view state bundle, if one was saved under mapViewBundleKey, for the
            // MapView.onCreate call in renderMapWallpaper.
            mapBundle = savedInstanceState.getBundle(mapViewBundleKey)
        }

        // Created once here and reused by every getLocation call.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Most branches answer result directly; getLocation and the render branches answer from
        // later callbacks, and the storage-permission and save branches park it in pendingResult.
        MethodChannel(flutterView, channelName).setMethodCallHandler { call, result ->
            when(call.method) {
                "startBg" -> {
                    startBgService(result)
                }
                "updateInterval" -> {
                    // update interval has changed! restart service
                    Log.i(logTag, "Updating bg service interval")
                    // BgScheduler is disabled first and turned back on only if startBgService runs
                    // below, so with no alarm registered it stays off.
                    val receiver = ComponentName(this, BgScheduler::class.java)

                    packageManager.setComponentEnabledSetting(receiver,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);


                    val intent = Intent(this, BgService::class.java)
                    val pendingIntent: PendingIntent?
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // FLAG_NO_CREATE returns null instead of creating an intent, which makes
                        // this a pure check for the one startBgService registered; the O branch
                        // must use getForegroundService like startBgService or the lookup misses.
                        pendingIntent = PendingIntent.getForegroundService(this, alarmRequestCode, intent, PendingIntent.FLAG_NO_CREATE);
                    } else {
                        pendingIntent = PendingIntent.getService(this, alarmRequestCode, intent, PendingIntent.FLAG_NO_CREATE);
                    }
                    if (pendingIntent != null) {
                        Log.i(logTag, "Bg service is running.")
                        // Re-registering through startBgService replaces the running alarm with
                        // one built from the current flutter.updateInterval preference, because
                        // AlarmManager drops an existing alarm for an equal PendingIntent.
                        startBgService(result)
                    } else {
                        Log.i(logTag, "No existing service found.")
                        // Nothing was scheduled, so the interval is simply read from preferences
                        // whenever startBg next runs.
                        result.success(null)
                        return@setMethodCallHandler
                    }
                }
                "stopBg" -> {
                    Log.i(logTag, "Stopping bg service")
                    // Stopping disables BgScheduler the same way as updateInterval, then removes
                    // the alarm if one exists.
                    val receiver = ComponentName(this, BgScheduler::class.java)

                    packageManager.setComponentEnabledSetting(receiver,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);


                    val intent = Intent(this, BgService::class.java)
                    val pendingIntent: PendingIntent?
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        pendingIntent = PendingIntent.getForegroundService(this, alarmRequestCode, intent, PendingIntent.FLAG_NO_CREATE);
                    } else {
                        pendingIntent = PendingIntent.getService(this, alarmRequestCode, intent, PendingIntent.FLAG_NO_CREATE);
                    }
                    val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // Both cancels are needed: alarmManager.cancel removes the schedule, and
                    // pendingIntent.cancel drops the intent itself, so later FLAG_NO_CREATE
                    // lookups return null and updateInterval treats the service as stopped.
                    if (pendingIntent != null) {
                        // cancel schedule
                        alarmManager.cancel(pendingIntent)
                        // cancel existing intent
                        pendingIntent.cancel()
                        Log.i(logTag, "Stopped alarm intent.")
                        result.success(null)
                    } else {
                        Log.i(logTag, "No existing service found.")
                        result.success(null)
                    }
                }
                "setBg" -> {
                    // setBg takes its size from WallpaperManager in renderMapWallpaper; missing
                    // coordinates or style fail the call, while zoom defaults to 15, wifiOnly and
                    // parallax to true, and the target to the system wallpaper.
                    val longitude = call.argument<Double>("longitude")
                    val latitude = call.argument<Double>("latitude")
                    val style = call.argument<String>("json")
                    val zoom = call.argument<Double>("zoom")?.toFloat() ?: 15f

                    val wifiOnly = call.argument<Boolean>("wifiOnly") ?: true
                    val setWhichBg = call.argument<Int>("setWhichBg") ?: WallpaperManager.FLAG_SYSTEM
                    val parallax = call.argument<Boolean>("parallax") ?: true
                    if(longitude != null && latitude != null && style != null) {
                        val latLng = LatLng(latitude, longitude)

                        renderMapWallpaper(result, call, style, latLng, zoom, wifiOnly, setWhichBg, parallax)
                    } else {
                        result.error("Null argument", null, null)
                    }
                }
                "saveWallpaper" -> {
                    // ACTION_CREATE_DOCUMENT exists from KitKat on, so older devices are told to
                    // share instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        result.error("-1", "Saving requires newer Android version. Try sharing instead.", "Saving requires newer Android version. Try sharing instead.")
                        return@setMethodCallHandler
                    }

                    val shareFormat = call.argument<String>("shareFormat")

                    // The picker lets the user choose where the file goes; the suggested name
                    // carries shareFormat as its extension, which onActivityResult reads back from
                    // the chosen document to pick JPEG or PNG.
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.type = "image/*"
                    intent.putExtra(Intent.EXTRA_TITLE, "minimalmap.$shareFormat")
                    // Request code 36 is the one onActivityResult handles; the picker's answer
                    // arrives after this handler returns, so the whichBg and pendingResult values
                    // set just below are in place by then.
                    startActivityForResult(intent, 36)

                    whichBg = call.argument<Int>("whichBg") ?: WallpaperManager.FLAG_SYSTEM
                    pendingResult = result
                }
                "shareWallpaper" -> {
                    // Reads the current wallpaper, writes it into the app cache and opens a share
                    // chooser for that file.
                    val wm = WallpaperManager.getInstance(applicationContext)

                    val bitmap: Bitmap?
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val whichBg = call.argument<Int>("whichBg") ?: WallpaperManager.FLAG_SYSTEM
                        // From N the system or lock wallpaper file is read; getWallpaperFile may
                        // return null, which ends in the Couldn't get wallpaper error.
                        val fileDescriptor = wm.getWallpaperFile(whichBg)
                        if(fileDescriptor != null) {
                            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.fileDescriptor)
                            fileDescriptor.close()
                        } else {
                            bitmap = null
                        }
                    } else {
                        // Before N only the drawable of the current wallpaper is available, with
                        // no choice between system and lock.
                        val wallpaperDrawable = wm.drawable
                        bitmap = (wallpaperDrawable as BitmapDrawable).bitmap
                    }
                    val shareFormat = call.argument<String>("shareFormat")
                    // Only the exact string jpg selects JPEG; any other value writes PNG while the
                    // file is still named with that value.
                    val format = if(shareFormat == "jpg") Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG

                    if (bitmap == null) {
                        result.error("-1", "Couldn't get wallpaper", "Couldn't get wallpaper")
                    } else {
                        // Each share overwrites the same images/bg file in the cache directory.
                        val cachePath = File(cacheDir, "images")
                        try {
                            cachePath.mkdirs()

                            val outputStream = FileOutputStream("$cachePath/bg.$shareFormat")
                            // Quality 85 affects only JPEG; PNG is lossless and ignores it.
                            bitmap.compress(format, 85, outputStream)
                            outputStream.close()

                            val newFile = File(cachePath, "bg.$shareFormat")
                            // The authority must match a FileProvider declared for the app, and
                            // cacheDir/images must be among its shared paths, or getUriForFile
                            // throws.
                            val uri = FileProvider.getUriForFile(this, "com.elsatec.minimalmaps.fileprovider", newFile)

                            if(uri == null) {
                                result.error("-2", "Couldn't read wallpaper", "Couldn't read wallpaper")
                            } else {
                                val intent = Intent(Intent.ACTION_SEND)
                                // The receiving app gets read access to this one URI through the
                                // grant flag rather than through a storage permission.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                                intent.setDataAndType(uri, contentResolver.getType(uri))
                                intent.putExtra(Intent.EXTRA_STREAM, uri)
                                startActivity(Intent.createChooser(intent, "Share wallpaper"))
                                // Success is sent once the chooser is launched, not when the user
                                // finishes sharing.
                                result.success(null)
                            }
                        } catch (e: IOException) {
                            // Errors while creating or writing the cache file end here with code
                            // -3.
                            result.error("-3", "Couldn't write wallpaper", "Couldn't write wallpaper")
                        }
                    }

                }
                "getBg" -> {
                    // Same as setBg except that width and height come from the call, falling back
                    // to screen metrics when missing or not positive; the render still sets the
                    // wallpaper before returning the preview.
                    val longitude = call.argument<Double>("longitude")
                    val latitude = call.argument<Double>("latitude")
                    val style = call.argument<String>("json")
                    val zoom = call.argument<Double>("zoom")?.toFloat() ?: 15f

                    val wifiOnly = call.argument<Boolean>("wifiOnly") ?: true
                    val setWhichBg = call.argument<Int>("setWhichBg") ?: WallpaperManager.FLAG_SYSTEM
                    val parallax = call.argument<Boolean>("parallax") ?: true

                    if(longitude != null && latitude != null && style != null) {
                        val latLng = LatLng(latitude, longitude)

                        renderMapWallpaper(result, call, style, latLng, zoom, wifiOnly, setWhichBg, parallax)
                    } else {
                        result.error("Null argument", null, null)
                    }
                }
                "askStoragePermission" -> {
                    // An already granted permission answers true at once; otherwise the reply
                    // waits for the system dialog.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        // Request code 35 is the one onRequestPermissionsResult answers.
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 35)
                        // answered in onRequestPermissionsResult
                        pendingResult = result
                    } else {
                        result.success(true)
                    }
                }
                "askLocationPermission" -> {
                    // Unlike storage, this answers null straight away without waiting for the
                    // user's choice; request code 34 has no case in onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 34)
                    }
                    result.success(null)
                }
                "geocode" -> {
                    val geocoder = Geocoder(this)
                    val place = call.argument<String>("place")
                    // Asks for at most one match; a missing place argument makes place!! throw, as
                    // does a null list from the geocoder.
                    val addresses = geocoder.getFromLocationName(place!!, 1)!!

                    Log.i(logTag, "Geocoded from $place to $addresses")

                    // Only the first match's coordinates go back, and no match answers null.
                    if(addresses.isNotEmpty()) {
                        result.success(mapOf(
                                "latitude" to addresses[0].latitude,
                                "longitude" to addresses[0].longitude
                        ))
                    } else {
                        result.success(null)
                    }
                }
                "getLocation" -> {
                    // Without fine location the call fails at once with code 0 while the prompt is
                    // shown, so Dart has to call again after granting.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 34)

                        result.error("0", "Accept location permission and try again", "Location access denied")

                        return@setMethodCallHandler
                    }

                    // lastLocation gives the cached last fix and can complete with null, which the
                    // listener below turns into an error.
                    val task = fusedLocationClient.lastLocation
                    // async task
                    task.addOnSuccessListener(object: OnSuccessListener<android.location.Location> {
                        // The listener runs later on the main thread, so result is answered after
                        // the handler has already returned.
                        override fun onSuccess(location: android.location.Location?) {
                            if(location == null) {
                                result.error("0", "Didn't get a valid location from android. Find yourself in a maps app then try again here.", "Location is null")
                            } else {
                                result.success(mapOf(
                                        "latitude" to location.latitude,
                                        "longitude" to location.longitude
                                ))
                            }
                        }
                    })
                }
                "getLocality" -> {
                    val latitude = call.argument<Double>("latitude")
                    val longitude = call.argument<Double>("longitude")

                    val geocoder = Geocoder(this)

                    if(latitude != null && longitude != null) {
                        // Asks for at most one reverse-geocoding match; a null list from the
                        // geocoder makes !! throw.
                        val addresses = geocoder.getFromLocation(latitude, longitude, 1)!!

                        if(addresses.isEmpty()) {
                            Log.i(logTag,"Couldn't find place to geocode.")
                            // No match answers the fixed text Somewhere.
                            result.success("Somewhere")
                        } else {
                            Log.i(
                                logTag,
                                "Geocoded from $addresses to ${addresses[0].locality}"
                            )
                            if (addresses[0].locality == null) {
                                // A match without a locality answers with whatever
                                // AddressListLambda yields.
                                val methodLambda = AddressListLambda(addresses)
                                result.success(methodLambda())
                            } else {
                                // For locality Oslo and country Norway this answers Oslo, Norway.
                                result.success(addresses[0].locality + ", " + addresses[0].countryName)
                            }
                        }
                    } else {
                        result.error("null lat/long", null, null)
                    }


                }
                else -> {
                    // unknown methods are left unanswered
                }
            }
        }
    }

    /**
     * Handles completion of permission requests
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        // With no parked reply there is nothing to answer, so permission results not started by
        // askStoragePermission are ignored.
        if(pendingResult == null) return

        when(requestCode) {
            35 -> {
                val result = pendingResult
                // A missing or denied first grant gives false, which also covers an empty
                // grantResults when the request is interrupted.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    result?.success(true)
                } else {
                    result?.success(false)
                }
                // Cleared so a later delivery cannot answer the same channel reply twice.
                pendingResult = null
            }
        }
    }

    /**
     * Writes the current wallpaper to the document picked for saving.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Same guard as for permissions: without a parked reply from saveWallpaper the result is
        // ignored.
        if(pendingResult == null) return

        if (requestCode == 36) {
            val uri = data?.data

            // A cancelled picker gives no URI, and the save then ends with a null success rather
            // than an error.
            if (uri == null) {
                Log.i(logTag, "No URI for saving to device.")
                pendingResult?.success(null)
                pendingResult = null
                return
            }

            // The extension is everything after the first dot of the last path segment:
            // minimalmap.jpg gives jpg, a.b.jpg gives b.jpg, and a segment with no dot gives
            // indexOf −1, so the whole segment is kept; only jpg or jpeg lead to JPEG below.
            val ext = uri.lastPathSegment!!.substring(uri.lastPathSegment!!.indexOf(".", 0) + 1)
            Log.i(logTag, "ext: $ext")

            val wm = WallpaperManager.getInstance(applicationContext)

            // From N the wallpaper is read only if storage read permission is granted, otherwise
            // the descriptor stays null and the save fails with code -1; any whichBg other than
            // FLAG_LOCK reads the system wallpaper.
            val bitmap: Bitmap?

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // need permission from flutter side if not granted already


                val fileDescriptor: ParcelFileDescriptor? =
                    if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) { null }
                    else if (whichBg != WallpaperManager.FLAG_LOCK) { wm.getWallpaperFile(WallpaperManager.FLAG_SYSTEM) }
                    else { wm.getWallpaperFile(WallpaperManager.FLAG_LOCK) }
                // The descriptor is closed right after decoding, since the decoded bitmap no
                // longer needs it.
                if(fileDescriptor != null) {
                    bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.fileDescriptor)
                    fileDescriptor.close()
                } else {
                    bitmap = null
                }
            } else {
                val drawable = wm.drawable
                // Before N the current wallpaper drawable is used, whatever whichBg says.
                bitmap = (drawable as BitmapDrawable).bitmap
            }

            if(bitmap == null) {
                pendingResult?.error("-1", "Couldn't get wallpaper", "Couldn't get wallpaper")
            } else {
                try {
                    // Saving uses quality 100, the least lossy JPEG setting; PNG ignores it.
                    val fmt = if(ext == "jpg" || ext == "jpeg") Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
                    // use closes the document stream even if compress throws; a null stream from
                    // the resolver makes !! throw.
                    contentResolver.openOutputStream(uri)!!.use { bitmap.compress(fmt, 100, it) }
                    pendingResult?.success(null)
                } catch (e: IOException) {
                    pendingResult?.error("-3", "Couldn't write wallpaper", "Couldn't write wallpaper")
                }
            }

            // Cleared on every path that reached the write, so later results are dropped by the
            // check at the top.
            pendingResult = null
        }
    }

    /**
     * Turns BgScheduler on and registers an inexact repeating alarm that starts BgService; calling
     * it again with the same request code updates the existing intent and alarm rather than adding
     * a second one.
     */
    private fun startBgService(result: MethodChannel.Result) {
        Log.i(logTag, "Starting bg service")

        val receiver = ComponentName(this, BgScheduler::class.java)

            packageManager.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);


            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(this, BgService::class.java)
            // AlarmManager takes millis to set time to
            val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // The preference holds minutes; the default 30 gives 30 × 60 × 1000 = 1,800,000 ms
            // between runs.
            val repeatTime = prefs.getLong("flutter.updateInterval", 30) * 60 * 1000
            val pendingIntent: PendingIntent?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // FLAG_UPDATE_CURRENT keeps one PendingIntent for alarmRequestCode and refreshes
                // its extras; from O a foreground-service intent is used, matching the lookups in
                // updateInterval and stopBg.
                pendingIntent = PendingIntent.getForegroundService(this, alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getService(this, alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

        // RTC does not wake the device, and the first run comes one interval after now rather than
        // immediately.
        alarmManager.setInexactRepeating(
                AlarmManager.RTC,
                System.currentTimeMillis() + repeatTime,
                repeatTime,
                pendingIntent
        )
        result.success(null)
    }

    /**
     * Sizes the map view to the current tile, moves the camera onto it and snapshots it once loaded.
     */
    private fun drawTiles(
            result: MethodChannel.Result,
            mapView: MapView,
            googleMap: GoogleMap,
            zoom: Float,
            bounds: List<LatLngBounds>,
            rects: List<Rect>,
            bitmap: Bitmap,
            canvas: Canvas,
            which: Int
    ) {
        // Sizing the view to the current tile's rect gives the next snapshot that tile's pixel
        // size, so it can be pasted at the rect's top-left without scaling.
        mapView.measure(
                android.view.View.MeasureSpec.makeMeasureSpec(rects[tileIndex].width(), android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(rects[tileIndex].height(), android.view.View.MeasureSpec.EXACTLY))
        mapView.layout(0, 0, rects[tileIndex].width(), rects[tileIndex].height())

        // Every tile keeps the same zoom, so the scale matches the first render and neighbouring
        // tiles line up by their centres.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds[tileIndex].center, zoom))
        // render callback fires here
        googleMap.setOnMapLoadedCallback(MapLoadedCallback(this, googleMap, result, canvas, rects, bounds, bitmap, which, mapView, zoom))
    }

    /**
     * Second half of each tile step: waits for the moved camera to finish loading, then snapshots
     * the view and hands the image to WallpaperSnapshotCallback, which either starts the next tile
     * or finishes.
     */
    class MapLoadedCallback(
            private val activity: MainActivity,
            private val googleMap: GoogleMap,
            private val result: MethodChannel.Result,
            private val canvas: Canvas,
            private val rects: List<Rect>,
            private val bounds: List<LatLngBounds>,
            private val bitmap: Bitmap,
            private val which: Int,
            private val mapView: MapView,
            private val zoom: Float
    ) : GoogleMap.OnMapLoadedCallback {
        /**
         * Receives each tile's snapshot and reads and advances the activity's tileIndex, so tiles
         * must complete strictly one after another.
         */
        class WallpaperSnapshotCallback(
                private val outer: MapLoadedCallback
        ) : GoogleMap.SnapshotReadyCallback {
            /**
             * A null snapshot ends the render with an error and leaves the partly drawn bitmap
             * unused.
             */
            override fun onSnapshotReady(bm : Bitmap?) {
                if(bm == null) {
                    outer.result.error("-1", "null bitmap", "null bitmap")
                } else {
                    // draw bitmap onto canvas
                    outer.canvas.drawBitmap(bm, outer.rects[outer.activity.tileIndex].left.toFloat(), outer.rects[outer.activity.tileIndex].top.toFloat(), null)

                    // Tiles are pasted in list order, north row first and east to west within a
                    // row, so where tiles overlap the later, more western or southern one covers
                    // the earlier.
                    ++outer.activity.tileIndex
                    // draw next map tile
                    if(outer.activity.tileIndex < outer.bounds.size) {
                        // Re-enters drawTiles for the next tile; the loop is carried by callbacks
                        // rather than a for loop because each snapshot arrives asynchronously.
                        outer.activity.drawTiles(outer.result, outer.mapView, outer.googleMap, outer.zoom, outer.bounds, outer.rects, outer.bitmap, outer.canvas, outer.which)
                    } else {
                        // All tiles are drawn at this point, so the composed bitmap becomes the
                        // wallpaper.
                        val wm = WallpaperManager.getInstance(outer.activity.applicationContext)

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // From N the which flag picks system or lock wallpaper, with no crop
                            // hint and backup allowed; the returned id is only logged.
                            val id = wm.setBitmap(outer.bitmap, null, true, outer.which)
                            Log.i(outer.activity.logTag, "result: $id")
                        } else {
                            // Before N there is no flag, so the system wallpaper is set.
                            wm.setBitmap(outer.bitmap)
                        }
                        Log.i(
                            outer.activity.logTag,
                            "set bg, width: " + outer.bitmap.width + ", height: " + outer.bitmap.height
                        )

                        val stream = ByteArrayOutputStream()
                        // Scaling to 250 px high keeps the channel payload small: a 2160×3840
                        // bitmap gives a factor of 0.0651, so the preview is 141×250.
                        val scaleFactor = 250.0 / outer.bitmap.height
                        // scale down image for transfering back over dart
                        Bitmap.createScaledBitmap(outer.bitmap, Math.round(scaleFactor * outer.bitmap.width).toInt(), Math.round(scaleFactor * outer.bitmap.height).toInt(), true)
                                .compress(Bitmap.CompressFormat.PNG, 100, stream)
                        // returns
                        outer.result.success(stream.toByteArray())
                        // Reset after success so the next render starts at the first tile.
                        outer.activity.tileIndex = 0
                    }
                }
            }
        }

        /**
         * The snapshot is taken only after the moved camera has loaded, so the image shows the
         * finished tile.
         */
        override fun onMapLoaded() {
            // ready, receive bitmap
            googleMap.snapshot(WallpaperSnapshotCallback(this))
        }
    }

    /**
     * Renders the styled map at the wallpaper size; which selects the wallpaper that is set.
     */
    private fun renderMapWallpaper(result: MethodChannel.Result, call: MethodCall, style: String, latLng: LatLng, zoom: Float, wifiOnly: Boolean, which: Int, parallax: Boolean) {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        // A null network counts as not connected.
        val isConnected: Boolean = activeNetwork?.isConnected == true

        if(isConnected) {
            // With wifiOnly, only Wi-Fi, Ethernet and WiMAX pass; any other type, such as mobile
            // data, fails the call before a map is created.
            if (wifiOnly && (
                            activeNetwork?.type != ConnectivityManager.TYPE_WIFI && activeNetwork?.type != ConnectivityManager.TYPE_ETHERNET && activeNetwork?.type != ConnectivityManager.TYPE_WIMAX)
            ) {
                result.error("-1", "Not on wifi", "Not on wifi")
                return
            }


            val wm = WallpaperManager.getInstance(applicationContext)

            // w/h/metrics
            var height: Int
            var width: Int
            val metrics = DisplayMetrics()

            if (call.method == "setBg") {
                // setBg uses the wallpaper size the system asks for, which can be wider than the
                // screen for scrolling or zero or less when unknown; the fallback below handles
                // the latter.
                height = wm.getDesiredMinimumHeight()
                width = wm.getDesiredMinimumWidth()
            } else {
                // getBg uses the sizes from Dart, with −1 for a missing one so the fallback
                // applies.
                width = call.argument<Int>("width") ?: -1
                height = call.argument<Int>("height") ?: -1
                // otherwise assign from metrics as below
            }

            // getting metrics
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // From API 17 getRealMetrics includes the system bar areas, so the full physical
                // screen size is used.
                getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            } else {
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
            }
            // fall back to the screen metrics
            if (height <= 0 || width <= 0) {
                // Both dimensions are replaced together, even if only one was missing or not
                // positive.
                height = metrics.heightPixels
                width = metrics.widthPixels
            }
            // if no parallax effect, set wallpaper to screen metrics (might be overwritten from wallpaper desired min)
            if(!parallax) {
                // Without parallax the image is exactly the screen size, overriding both the
                // desired size and Dart's values.
                height = metrics.heightPixels
                width = metrics.widthPixels
            }

            // Odd sizes are raised by one so that width / 2 and height / 2 in the first grid split
            // are exact: 1081 becomes 1082.
            if (width % 2 != 0) {
                width += 1
            }
            if (height % 2 != 0) {
                height += 1
            }

            // Lite mode renders the map as a static image, which is what the snapshots capture;
            // the start camera sits on latLng at zoom so TileGridCallback can read the full
            // wallpaper region from it.
            val mapOptions = GoogleMapOptions()
            mapOptions.compassEnabled(false)
                    .mapToolbarEnabled(false)
                    .camera(CameraPosition.fromLatLngZoom(latLng, zoom))
                    .liteMode(true)
            val mapView =
                    MapView(this, mapOptions)
            // The view is never attached to a window; onCreate plus the explicit measure and
            // layout below are what give it a size to render at.
            mapView.onCreate(mapBundle)

            mapView.measure(
                    android.view.View.MeasureSpec.makeMeasureSpec(width, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(height, android.view.View.MeasureSpec.EXACTLY))


            mapView.layout(0, 0, width, height)

            // getMapAsync starts the callback chain, and from here result is answered only by one
            // of those callbacks.
            mapView.getMapAsync(StyleReadyCallback(this, style, result, width, height, mapView, zoom, which))
        } else {
            // send error model
            result.error("-1", "No network", "No network")
        }
    }

}

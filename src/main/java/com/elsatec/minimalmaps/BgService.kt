/*
 * Renders a styled Google map around a stored or last-known location into a bitmap, sets it as the
 * device wallpaper, then stops itself. onStartCommand reads the Flutter preferences, and
 * applyMapWallpaper checks the network and sizes an off-screen lite-mode MapView. MapReadyCallback
 * then applies the style, and TileGridRenderer splits the target size into overlapping tiles.
 * drawNextTile, MapLoadedCallback and SnapshotTileHandler then loop: move the camera to a tile,
 * wait for the map to load, snapshot it and draw it into the bitmap. The position in that loop is
 * the service field currentTileIndex, reset before the first tile and after the last.
 */
package com.elsatec.minimalmaps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager

import androidx.core.content.ContextCompat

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

import kotlin.math.ceil
import kotlin.math.sqrt

class BgService : Service() {
    private val logTag = "MinimalMapsBgService"
    private val notificationId = 1531
    /**
     * Pixel side of the area one tile is budgeted for. The grid depth in TileGridRenderer grows
     * with how many 1400 × 1400 squares fit into the wallpaper.
     */
    private val tileSize = 1400

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * On O and later the service is started through getForegroundService, so the channel and the
     * ongoing notification are created and startForeground is called here before any work. Earlier
     * versions run it as a plain background service.
     */
    override fun onCreate() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "minimalmaps_bg",
                "Minimal Maps Background Wallpaper Set",
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)

            val notification: Notification =
                Notification.Builder(this, "minimalmaps_bg").setOngoing(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentTitle("Minimal Maps")
                    .setContentText("Updating background...")
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .build()
            startForeground(notificationId, notification)
        }
    }

    /**
     * Settings are reread on every trigger. The explicit early exits here and in the callbacks,
     * and the final wallpaper step, all call stopForeground and stopSelf.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(logTag, "Background service triggered.")

        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val json = prefs.getString("flutter.json", null)
        val zoom = prefs.getFloat("flutter.zoom", 15F)
        val wifiOnly = prefs.getBoolean("flutter.wifiOnly", true)
        val parallax = prefs.getBoolean("flutter.parallax", true)
        // If the stored value is a Long, getInt throws ClassCastException and the value is reread
        // as a Long and narrowed to Int. The default is 3 either way.
        val whichBg = try {
            prefs.getInt("flutter.setWhichBg", 3)
        } catch (e: ClassCastException) {
            prefs.getLong("flutter.setWhichBg", 3).toInt()
        }
        // A saved latitude/longitude pair takes precedence over the device location. Both keys
        // must exist, and they are read as floats and widened to Double.
        if (prefs.contains("flutter.latitude") && prefs.contains("flutter.longitude")) {
            val location = LatLng(
                prefs.getFloat("flutter.latitude", 0F).toDouble(),
                prefs.getFloat("flutter.longitude", 0F).toDouble(),
            )
            applyMapWallpaper(this, json, location, zoom, wifiOnly, whichBg, parallax)
        } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // lastLocation can complete with null when no fix is cached, which ends the run
            // without a wallpaper.
            val locationResultTask = fusedLocationClient.lastLocation
            locationResultTask.addOnSuccessListener(object : OnSuccessListener<Location> {
                override fun onSuccess(location: Location?) {
                    if (location == null) {
                        Log.e(logTag, "Location is null")
                        stopForeground(true)
                        stopSelf()
                        return
                    }
                    val locationLatLng = LatLng(location.latitude, location.longitude)
                    applyMapWallpaper(
                        this@BgService,
                        json,
                        locationLatLng,
                        zoom,
                        wifiOnly,
                        whichBg,
                        parallax
                    )
                }
            })
        } else {
            Log.e(logTag, "No location permission and no set location")
            stopForeground(true)
            stopSelf()
        }

        // The service is not recreated if killed. The repeating alarm starts it again at the next
        // interval.
        return START_NOT_STICKY
    }

    private var savedState: Bundle? = null
    private fun applyMapWallpaper(
        context: Context,
        json: String?,
        location: LatLng,
        zoom: Float,
        wifiOnly: Boolean,
        whichBg: Int,
        parallax: Boolean
    ) {
        // The NetworkInfo API decides both connectivity and, when wifiOnly is set, the link type.
        // Wi-Fi, Ethernet and WiMAX are the accepted types.
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info: NetworkInfo? = connectivityManager.activeNetworkInfo
        if (info == null || !info.isConnected) {
            Log.i(logTag, "No network")
            stopForeground(true)
            stopSelf()
            return
        }
        if (wifiOnly) {
            if (info.type != ConnectivityManager.TYPE_WIFI && info.type != ConnectivityManager.TYPE_ETHERNET && info.type != ConnectivityManager.TYPE_WIMAX) {
                Log.i(logTag, "Not on wifi")
                stopForeground(true)
                stopSelf()
                return
            }
        }
        // Initialize the WallpaperManager
        val wallpaperManager = WallpaperManager.getInstance(context)
        // With parallax on, the launcher's desired minimum wallpaper size is used, so the image
        // can be wider than the screen. A value of 0 or below triggers the display-size fallback
        // below.
        var height = wallpaperManager.getDesiredMinimumHeight()
        var width = wallpaperManager.getDesiredMinimumWidth()
        val displayMetrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Real metrics give the full physical display size, including the system bar areas.
            windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        } else {
            windowManager.defaultDisplay.getMetrics(displayMetrics)
        }
        // Fall back to the display size when no desired wallpaper size is known
        if (height <= 0 || width <= 0) {
            height = displayMetrics.heightPixels
            width = displayMetrics.widthPixels
        }
        // Without parallax, the display size is used even when a valid desired size exists.
        if (!parallax) {
            height = displayMetrics.heightPixels
            width = displayMetrics.widthPixels
        }
        // Round both dimensions up to even numbers
        if (width % 2 != 0) {
            // For example 1081 becomes 1082, so width / 2 in the tile grid gives two equal integer
            // halves.
            width += 1
        }
        if (height % 2 != 0) {
            height += 1
        }

        // Lite mode renders a static map image. The camera starts at the chosen location and zoom.
        val options = GoogleMapOptions().compassEnabled(false).mapToolbarEnabled(false).camera(
            CameraPosition.fromLatLngZoom(location, zoom)
        ).liteMode(true)
        // The view is never attached to a window, so measure and layout are called by hand to give
        // it the wallpaper size in pixels before the map is requested.
        val mapView = MapView(context, options)
        mapView.onCreate(savedState)
        mapView.measure(
            View.MeasureSpec.makeMeasureSpec(
                width,
                View.MeasureSpec.EXACTLY
            ),
            View.MeasureSpec.makeMeasureSpec(
                height,
                View.MeasureSpec.EXACTLY
            )
        )
        mapView.layout(0, 0, width, height)

        // Control continues asynchronously in MapReadyCallback, and this method returns before any
        // drawing happens.
        mapView.getMapAsync(MapReadyCallback(json, width, height, mapView, zoom, whichBg))
    }

    /**
     * Index into the tile lists, read and advanced across callbacks by drawNextTile and
     * SnapshotTileHandler. Only one tile is snapshotted at a time.
     */
    private var currentTileIndex = 0

    /**
     * Carries the full wallpaper size, zoom, flags and the view so the nested callbacks can build
     * the grid and redraw each tile.
     */
    inner class MapReadyCallback(
        private val styleJson: String?,
        private val width: Int,
        private val height: Int,
        private val mapView: MapView,
        private val zoom: Float,
        private val whichBg: Int
    ) : OnMapReadyCallback {

        override fun onMapReady(googleMap: GoogleMap) {
            // setMapStyle returns false when the JSON cannot be parsed, which ends the run before
            // any tile is drawn.
            val styleMapSuccess = googleMap.setMapStyle(MapStyleOptions(styleJson))
            if (!styleMapSuccess) {
                Log.e(logTag, "Couldn't parse style json")
                stopForeground(true)
                stopSelf()
                return
            }

            // The grid is built only after the initial map has finished loading, because it reads
            // the visible region from the projection.
            googleMap.setOnMapLoadedCallback(TileGridRenderer(googleMap))
        }

        inner class TileGridRenderer(private val googleMap: GoogleMap) : GoogleMap.OnMapLoadedCallback {
            override fun onMapLoaded() {
                // Target bitmap at full wallpaper size. Every tile snapshot is drawn into it
                // through canvas.
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)

                val projection = googleMap.projection

                // Number of subdivision passes, derived from the area in tiles
                val divisions = ceil(sqrt((width * height / (tileSize * tileSize)).toDouble())).toInt() - 1
                // The integer division runs before sqrt. For 1080 × 2400: 2,592,000 / 1,960,000 =
                // 1, sqrt 1 and ceil 1 give 0 divisions, so one tile. For 2160 × 2400: 2, sqrt ≈
                // 1.41 and ceil 2 give 1 division. A size below one tile area gives -1, and the
                // loop then runs zero times, as for 0.
                Log.i(logTag, "Number of divisions: $divisions")

                // Bounds of the map drawn on display screen
                val bounds = projection.visibleRegion.latLngBounds

                // Screen rectangle
                val rect = Rect(0, 0, width, height)

                // Lat and Lon of each contour that divides the given rectangle into "divisions" parts
                var listLon = mutableListOf(bounds.southwest.longitude, bounds.center.longitude, bounds.northeast.longitude)
                // Latitudes run north to south so that they line up with listY, which grows
                // downward.
                var listLat = mutableListOf(bounds.northeast.latitude, bounds.center.latitude, bounds.southwest.latitude)

                // x and y of each contour that divides the given rectangle into "divisions" parts
                var listX = mutableListOf(0, width / 2, width)
                // Each pixel list matches its coordinate list index for index. Both start with two
                // intervals: the two edges and the midpoint.
                var listY = mutableListOf(0, height / 2, height)

                // Creates a list of north-south by east-west (at the end of the loop) contours
                for (k in 0 until divisions) {

                    // Create temporary Array
                    val nextLon = mutableListOf(listLon[0])
                    // Each pass halves every interval, so n entries become 2n − 1 (3, 5, 9, …), or
                    // 2^(passes+1) + 1 after all passes.
                    val nextX = mutableListOf(listX[0])

                    // in each line
                    for (i in 1 until listLon.size) {
                        // The interval between neighbouring contours, taken as full-height bounds,
                        // supplies the midpoint longitude. The matching rect supplies the midpoint
                        // x.
                        val localBounds = LatLngBounds(
                            LatLng(
                                bounds.southwest.latitude,
                                listLon[i - 1]
                            ), LatLng(bounds.northeast.latitude, listLon[i])
                        )
                        val localRect = Rect(
                            listX[i - 1],
                            rect.top,
                            listX[i],
                            rect.bottom
                        )
                        // Only the midpoint and the right edge are appended, because the left edge
                        // is already the last entry, so no contour is duplicated.
                        nextLon.add(localBounds.center.longitude)
                        nextLon.add(localBounds.northeast.longitude)
                        nextX.add(localRect.centerX())
                        nextX.add(localRect.right)
                    }

                    listLon = nextLon
                    listX = nextX

                    // Create temporary Array
                    val nextLat = mutableListOf(listLat[0])
                    val nextY = mutableListOf(listY[0])

                    // in each column
                    for (i in 1 until listLat.size) {
                        // Rows are split the same way. The southwest corner uses the lower entry
                        // listLat[i] and the northeast corner the upper entry listLat[i-1].
                        val localBounds = LatLngBounds(
                            LatLng(
                                listLat[i],
                                bounds.southwest.longitude
                            ), LatLng(
                                listLat[i - 1],
                                bounds.northeast.longitude
                            )
                        )
                        val localRect = Rect(
                            rect.left,
                            listY[i - 1],
                            rect.right,
                            listY[i]
                        )
                        // The midpoint and then the southern edge are appended, keeping the
                        // north-to-south order that matches increasing y.
                        nextLat.add(localBounds.center.latitude)
                        nextLat.add(localBounds.southwest.latitude)
                        nextY.add(localRect.centerY())
                        nextY.add(localRect.bottom)
                    }
                    listLat = nextLat
                    listY = nextY
                }

                // Reverse the horizontal contours so the grid runs east to west
                listX.reverse()
                // After reversing, both lists run east to west, so listX[i] lies left of
                // listX[i-2] and listLon[i] west of listLon[i-2].
                listLon.reverse()

                val boundsList: MutableList<LatLngBounds> = ArrayList()
                val rectList: MutableList<Rect> = ArrayList()
                // Each tile spans two grid intervals in each direction and the loops step by one,
                // so neighbouring tiles overlap by one interval and later snapshots draw over half
                // of earlier ones. With 1 division, the x contours w, 3w/4, w/2, w/4, 0 give the
                // rects w/2–w, w/4–3w/4 and 0–w/2 per row, for 3 × 3 = 9 tiles ordered by row top
                // to bottom, each row east to west.
                for (j in 2 until listLat.size) {
                    for (i in 2 until listLon.size) {
                        // Bounds and rects are appended in lockstep, so one index selects both a
                        // tile's geographic area and its pixel slot.
                        boundsList.add(
                            LatLngBounds(
                                LatLng(listLat[j], listLon[i]),
                                LatLng(listLat[j - 2], listLon[i - 2])
                            )
                        )
                        rectList.add(
                            Rect(
                                listX[i], listY[j - 2], listX[i - 2], listY[j]
                            )
                        )
                    }
                }

                // Reset before starting the chain so that the first snapshot lands in rects[0].
                currentTileIndex = 0
                drawNextTile(mapView, googleMap, zoom, boundsList, rectList, bitmap, canvas, whichBg)
            }
        }

        /**
         * A new instance is registered for every tile. It fires once the map at that tile's camera
         * position has loaded, then requests a snapshot.
         */
        inner class MapLoadedCallback(
            private val googleMap: GoogleMap,
            private val canvas: Canvas,
            private val rects: List<Rect>,
            private val bounds: List<LatLngBounds>,
            private val bitmap: Bitmap,
            private val whichBg: Int,
            private val mapView: MapView,
            private val zoom: Float
        ) : GoogleMap.OnMapLoadedCallback {

            override fun onMapLoaded() {
                googleMap.snapshot(SnapshotTileHandler())
            }

            inner class SnapshotTileHandler : GoogleMap.SnapshotReadyCallback {
                override fun onSnapshotReady(bitmap: Bitmap?) {
                    // A failed snapshot ends the run, and the tiles already drawn are dropped
                    // along with the bitmap.
                    if (bitmap == null) {
                        Log.e(logTag, "null bitmap")
                        stopForeground(true)
                        stopSelf()
                        return
                    }
                    // The snapshot already has the tile's size from drawNextTile's layout, so only
                    // its top-left corner is needed to place it.
                    canvas.drawBitmap(
                        bitmap,
                        rects[currentTileIndex].left.toFloat(),
                        rects[currentTileIndex].top.toFloat(),
                        null
                    )
                    currentTileIndex++
                    if (currentTileIndex < bounds.size) {
                        // While tiles remain, the next one is scheduled and this returns. The
                        // wallpaper is set only after the last index.
                        drawNextTile(
                            mapView,
                            googleMap,
                            zoom,
                            bounds,
                            rects,
                            this@MapLoadedCallback.bitmap,
                            canvas,
                            whichBg
                        )
                        return
                    }

                    // Initialize the WallpaperManager
                    val wallpaperManager = WallpaperManager.getInstance(applicationContext)
                    // From N onward, whichBg is passed as the flags argument selecting which
                    // wallpaper to replace, with no crop hint and backup allowed. Earlier versions
                    // only accept the bitmap.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val result =
                            wallpaperManager.setBitmap(
                                this@MapLoadedCallback.bitmap,
                                null,
                                true,
                                whichBg
                            )
                        Log.i(logTag, "result: " + result.toString())
                    } else {
                        wallpaperManager.setBitmap(this@MapLoadedCallback.bitmap)
                    }

                    Log.i(
                        logTag,
                        "set bg, width: " + this@MapLoadedCallback.bitmap.width + ", height: " + this@MapLoadedCallback.bitmap.height
                    )

                    // Reset so that a later run on this service instance starts from the first
                    // tile.
                    currentTileIndex = 0
                    stopForeground(true)
                    stopSelf()
                }
            }
        }

        /**
         * Resizes the shared MapView to the current tile's rect and centres the camera on that
         * tile's bounds at the fixed zoom, so the next snapshot covers exactly that tile. A fresh
         * MapLoadedCallback then continues the chain once the map has redrawn.
         */
        private fun drawNextTile(
            mapView: MapView,
            googleMap: GoogleMap,
            zoom: Float,
            bounds: List<LatLngBounds>,
            rects: List<Rect>,
            bitmap: Bitmap,
            canvas: Canvas,
            whichBg: Int
        ) {
            // Layout the map view
            mapView.measure(
                View.MeasureSpec.makeMeasureSpec(
                    rects[currentTileIndex].width(),
                    View.MeasureSpec.EXACTLY
                ),
                View.MeasureSpec.makeMeasureSpec(
                    rects[currentTileIndex].height(),
                    View.MeasureSpec.EXACTLY
                )
            )
            mapView.layout(
                0,
                0,
                rects[currentTileIndex].width(),
                rects[currentTileIndex].height()
            )
            googleMap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    bounds[currentTileIndex].center,
                    zoom
                )
            )
            googleMap.setOnMapLoadedCallback(
                MapLoadedCallback(
                    googleMap,
                    canvas,
                    rects,
                    bounds,
                    bitmap,
                    whichBg,
                    mapView,
                    zoom
                )
            )
        }
    }
}

/*
 * Renders through setBg, getBg and BgService and compares each wallpaper pixel by pixel with one
 * snapshot of the whole view at the same place, style and zoom. Wallpapers land in
 * WallpaperManagerShadow's map under FLAG_SYSTEM or FLAG_LOCK; prefs are the Flutter shared
 * preferences, with keys prefixed "flutter.", that BgService runs from.
 */
package com.elsatec.minimalmaps

import android.Manifest
import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import hostfix.WallpaperManagerShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private const val STYLE = """[{"stylers":[{"color":"#1d2c4d"}]},{"featureType":"road","stylers":[{"color":"#f5d76e"}]}]"""

@RunWith(RobolectricTestRunner::class)
class MapWallpaperTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The map is shared across tests, so it is emptied before any activity is built.
     */
    private val wallpapers = WallpaperManagerShadow.wallpapers.also { WallpaperManagerShadow.reset() }
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    private fun paris(vararg extra: Pair<String, Any?>) = mapOf(
        "latitude" to 48.8584, "longitude" to 2.2945, "zoom" to 15.0, "json" to STYLE,
        "wifiOnly" to true, "setWhichBg" to 1, "parallax" to false
    ) + extra

    private fun size(bitmap: Bitmap?) = bitmap?.let { "${it.width}x${it.height}" }

    /** One snapshot of the whole view by the Maps stand-in, the picture that the tiles must make. */
    private fun snapshot(place: LatLng, width: Int, height: Int): Bitmap {
        val view = MapView(app, GoogleMapOptions().camera(CameraPosition.fromLatLngZoom(place, 15f)))
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        var picture: Bitmap? = null
        view.getMapAsync { map -> map.setMapStyle(MapStyleOptions(STYLE)); map.snapshot { picture = it } }
        // getMapAsync and snapshot each post to the main looper, and one idle runs both, so
        // picture is set by the time it is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return picture!!
    }

    /** Every pixel of expected stands in actual at the same place or one pixel away. */
    private fun assertSamePicture(expected: Bitmap, actual: Bitmap) {
        assertEquals(size(expected), size(actual))
        for (y in 0 until actual.height) for (x in 0 until actual.width) {
            // Each expected pixel may match any of its nine neighbours in actual, clamped at the
            // borders, so a one-pixel shift passes while a missing line or a wrong colour fails.
            val near = (-1..1).any { dy -> (-1..1).any { dx ->
                actual.getPixel((x + dx).coerceIn(0, actual.width - 1), (y + dy).coerceIn(0, actual.height - 1)) == expected.getPixel(x, y)
            } }
            assertTrue("pixel $x,$y", near)
        }
    }

    private fun runService() {
        // Flags 0 and start id 1; whatever the outcome, the service must have stopped itself once
        // the looper is idle.
        val service = Robolectric.buildService(BgService::class.java).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun setBgRendersNineTilesIntoTheScreensWallpaper() {
        // w360dp-h760dp at xxxhdpi, four pixels per dp, is a 1440x3040 screen, the size of the
        // reference snapshot.
        RuntimeEnvironment.setQualifiers("w360dp-h760dp-xxxhdpi")
        network(ConnectivityManager.TYPE_WIFI)
        val activity = Robolectric.setupActivity(MainActivity::class.java)

        // The answer is the wallpaper scaled to 250 pixels high with the width rounded: 1440 * 250
        // / 3040 = 118.4 gives 118. setWhichBg 1 is FLAG_SYSTEM, so the lock screen stays unset.
        assertEquals("success png 118x250", activity.call("setBg", paris()).toString())
        assertEquals(null, wallpapers[WallpaperManager.FLAG_LOCK])
        assertSamePicture(snapshot(LatLng(48.8584, 2.2945), 1440, 3040), wallpapers[WallpaperManager.FLAG_SYSTEM]!!)

        wallpapers.clear()
        activity.call("setBg", paris("setWhichBg" to 2))
        assertEquals(listOf(WallpaperManager.FLAG_LOCK), wallpapers.keys.toList())
    }

    @Test
    fun setBgErrors() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        assertEquals("Null argument null", activity.call("setBg", paris("latitude" to null)).error)
        network(null)
        assertEquals("-1 No network", activity.call("setBg", paris()).error)
        network(ConnectivityManager.TYPE_MOBILE)
        assertEquals("-1 Not on wifi", activity.call("setBg", paris()).error)
        // With wifiOnly false, mobile data passes and the bad style is the only fault left.
        assertEquals("-1 Couldn't parse style json", activity.call("setBg", paris("wifiOnly" to false, "json" to "not json")).error)
        assertTrue(wallpapers.isEmpty())
        // At the default 320x470 screen: 320 * 250 / 470 = 170.2 gives 170.
        assertEquals("success png 170x250", activity.call("setBg", paris("wifiOnly" to false)).toString())
    }

    @Test
    fun setBgSizeFollowsParallax() {
        network(ConnectivityManager.TYPE_WIFI)
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        activity.call("setBg", paris("parallax" to true))
        assertEquals("320x470", size(wallpapers[WallpaperManager.FLAG_SYSTEM]))
        WallpaperManager.getInstance(app).suggestDesiredDimensions(641, 471)
        activity.call("setBg", paris("parallax" to true))
        // The test expects each odd side to grow by one: 641x471 gives 642x472.
        assertEquals("642x472", size(wallpapers[WallpaperManager.FLAG_SYSTEM]))
        activity.call("setBg", paris())
        // Without parallax the size is the screen's again, though the desired dimensions are still
        // set.
        assertEquals("320x470", size(wallpapers[WallpaperManager.FLAG_SYSTEM]))
    }

    @Test
    fun getBgRendersAtTheGivenWidthAndHeight() {
        network(ConnectivityManager.TYPE_WIFI)
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val answer = activity.call("getBg", paris("width" to 1080, "height" to 1920, "parallax" to true))
        // Scaled from the given size: 1080 * 250 / 1920 = 140.6 rounds to 141; with parallax on,
        // the wallpaper still has exactly the requested size.
        assertEquals("success png 141x250", answer.toString())
        assertEquals("1080x1920", size(wallpapers[WallpaperManager.FLAG_SYSTEM]))
    }

    @Test
    fun bgServiceSetsTheWallpaperAtTheSavedPlace() {
        network(ConnectivityManager.TYPE_MOBILE)
        // Saved as floats, so the reference below widens the same float values; 48.8584 as a
        // double would be a slightly different place.
        prefs.edit().putString("flutter.json", STYLE).putFloat("flutter.zoom", 15f).putBoolean("flutter.wifiOnly", false)
            .putFloat("flutter.latitude", 48.8584f).putFloat("flutter.longitude", 2.2945f)
            .putInt("flutter.setWhichBg", WallpaperManager.FLAG_LOCK).commit()
        runService()
        val place = LatLng(48.8584f.toDouble(), 2.2945f.toDouble())
        assertSamePicture(snapshot(place, 320, 470), wallpapers[WallpaperManager.FLAG_LOCK]!!)
        assertEquals(null, wallpapers[WallpaperManager.FLAG_SYSTEM])

        // 3 is FLAG_SYSTEM and FLAG_LOCK together; written as a Long it replaces the Int under the
        // same key, and both wallpapers are expected.
        prefs.edit().putLong("flutter.setWhichBg", 3L).commit()
        runService()
        assertEquals(2, wallpapers.size)
    }

    @Test
    fun bgServiceFallsBackToTheDeviceLocation() {
        network(ConnectivityManager.TYPE_WIFI)
        // With no place saved, the service falls back on the last known device location, which
        // needs the permission granted below.
        prefs.edit().putString("flutter.json", STYLE).commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5007; longitude = -0.1246 })
        runService()
        assertSamePicture(snapshot(LatLng(51.5007, -0.1246), 320, 470), wallpapers[WallpaperManager.FLAG_SYSTEM]!!)
    }

    @Test
    fun bgServiceStopsWithoutAWallpaper() {
        prefs.edit().putString("flutter.json", STYLE).commit()
        // Each run ends without a wallpaper: no place and no permission, then no device location,
        // then no network, then mobile data with wifiOnly unsaved, then an unparseable style.
        runService()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        runService()
        prefs.edit().putFloat("flutter.latitude", 1f).putFloat("flutter.longitude", 1f).commit()
        network(null)
        runService()
        network(ConnectivityManager.TYPE_MOBILE)
        runService()
        network(ConnectivityManager.TYPE_WIFI)
        prefs.edit().putString("flutter.json", "not json").commit()
        runService()
        assertTrue(wallpapers.isEmpty())
    }
}

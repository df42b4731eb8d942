// Stand-in for the Google Maps SDK's com.google.android.gms.maps classes (the SDK is a renderer fed
// by Google Play services and Google's servers, which no host here has). A plain renderer: a
// camera target and zoom, 256 * 2^zoom pixels per 360 degrees on both axes; the visible region is
// the view's laid-out size around the target; a snapshot is filled with the style's first colour,
// with lines in its second colour along the edges of that zoom's 256-pixel map tiles, each pixel
// drawn from its geographic position, so that tiles line up into one picture.
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.VisibleRegion
import org.json.JSONArray
import kotlin.math.floor
import kotlin.math.pow

private fun onMainLooper(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

class GoogleMapOptions {
    internal var position = CameraPosition(LatLng(0.0, 0.0), 0f)

    fun camera(camera: CameraPosition) = apply { position = camera }
    /**
     * These three ignore their argument and change nothing, while the SDK's GoogleMapOptions
     * records each setting.
     */
    fun liteMode(enabled: Boolean) = this
    fun compassEnabled(enabled: Boolean) = this
    fun mapToolbarEnabled(enabled: Boolean) = this
}

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class MapView(context: Context, private val options: GoogleMapOptions) : View(context) {
    /**
     * Empty here; the SDK's MapView needs onCreate and the other lifecycle calls forwarded to it
     * before it loads a map.
     */
    fun onCreate(savedInstanceState: Bundle?) {
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        val map = GoogleMap(this, options.position)
        onMainLooper { callback.onMapReady(map) }
    }
}

class CameraUpdate internal constructor(internal val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(CameraPosition(latLng, zoom))
}

class Projection(val visibleRegion: VisibleRegion)

class GoogleMap internal constructor(private val view: MapView, private var camera: CameraPosition) {
    fun interface OnMapLoadedCallback {
        fun onMapLoaded()
    }

    fun interface SnapshotReadyCallback {
        fun onSnapshotReady(snapshot: Bitmap?)
    }

    private var colours = listOf<Int>()

    private val pixelsPerDegree get() = 256 * 2.0.pow(camera.zoom.toDouble()) / 360

    val projection: Projection
        get() {
            val halfLat = view.height / 2.0 / pixelsPerDegree
            val halfLng = view.width / 2.0 / pixelsPerDegree
            val target = camera.target
            return Projection(VisibleRegion(LatLngBounds(
                LatLng(target.latitude - halfLat, target.longitude - halfLng),
                LatLng(target.latitude + halfLat, target.longitude + halfLng)
            )))
        }

    /** Reads the colours of the style's stylers in order; false when the style can't be parsed. */
    fun setMapStyle(style: MapStyleOptions?): Boolean {
        val json = style?.json ?: return false
        colours = try {
            val rules = JSONArray(json)
            (0 until rules.length()).flatMap { i ->
                val stylers = rules.getJSONObject(i).optJSONArray("stylers") ?: JSONArray()
                (0 until stylers.length()).mapNotNull { j ->
                    stylers.getJSONObject(j).optString("color", "").takeIf { it.isNotEmpty() }
                        ?.let { Color.parseColor(it) }
                }
            }
        } catch (e: Exception) {
            return false
        }
        return true
    }

    fun moveCamera(update: CameraUpdate) {
        camera = update.position
    }

    fun setOnMapLoadedCallback(callback: OnMapLoadedCallback?) {
        // Fires on the next main-loop turn whatever has been drawn, while the SDK waits until the
        // map has finished rendering.
        if (callback != null) onMainLooper { callback.onMapLoaded() }
    }

    fun snapshot(callback: SnapshotReadyCallback) {
        onMainLooper { callback.onSnapshotReady(draw()) }
    }

    private fun draw(): Bitmap {
        val width = view.width
        val height = view.height
        // The view's top-left corner in the world's pixels, counted from 180 W and 90 N
        val left = (camera.target.longitude + 180) * pixelsPerDegree - width / 2.0
        val top = (90 - camera.target.latitude) * pixelsPerDegree - height / 2.0
        val edgeColumns = BooleanArray(width) { floor(left + it).toLong().mod(256) == 0 }
        val edgeRows = BooleanArray(height) { floor(top + it).toLong().mod(256) == 0 }
        val fill = colours.getOrElse(0) { Color.WHITE }
        val line = colours.getOrElse(1) { Color.GRAY }
        val pixels = IntArray(width * height) {
            if (edgeColumns[it % width] || edgeRows[it / width]) line else fill
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}

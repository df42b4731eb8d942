// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model classes (the SDK is a
// renderer fed by Google Play services and Google's servers, which no host here has).
package com.google.android.gms.maps.model

/**
 * Unlike the SDK's LatLng, latitude isn't clamped to ±90 nor longitude wrapped to ±180.
 */
class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double) {
    override fun toString() = "lat/lng: ($latitude,$longitude)"
}

class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng) {
    val center: LatLng
        get() = LatLng(
            (southwest.latitude + northeast.latitude) / 2,
            (southwest.longitude + northeast.longitude) / 2
        )
}

class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float) {
    companion object {
        @JvmStatic
        fun fromLatLngZoom(target: LatLng, zoom: Float) = CameraPosition(target, zoom)
    }
}

class VisibleRegion(@JvmField val latLngBounds: LatLngBounds)

class MapStyleOptions(val json: String?)

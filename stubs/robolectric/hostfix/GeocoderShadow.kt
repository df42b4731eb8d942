// Robolectric host fix, registered for every run and test in robolectric.properties: Robolectric's
// Geocoder answers nothing by name (it times out after seconds). This one looks names up in, and
// finds the nearest entry within 10 km in, the small gazetteer gazetteer.csv beside it.
package hostfix

import android.location.Address
import android.location.Geocoder
import android.location.Location
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

@Implements(Geocoder::class)
class GeocoderShadow {
    private class Place(val name: String, val address: Address)

    private val places = GeocoderShadow::class.java.getResourceAsStream("/gazetteer.csv")!!
        .bufferedReader().readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
            val (name, locality, country, latitude, longitude) = line.split(",")
            Place(name, Address(Locale.getDefault()).also {
                it.featureName = name
                it.locality = locality.ifEmpty { null }
                it.countryName = country
                it.latitude = latitude.toDouble()
                it.longitude = longitude.toDouble()
            })
        }

    /**
     * Only exact names match, ignoring case, so a partial name or street address finds nothing.
     */
    @Implementation
    protected fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
        places.filter { it.name.equals(locationName, ignoreCase = true) }.take(maxResults).map { it.address }

    /**
     * An out-of-range latitude or longitude is not rejected here, where Android's Geocoder throws
     * IllegalArgumentException.
     */
    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        val distance = FloatArray(1)
        return places.map { place ->
            Location.distanceBetween(latitude, longitude, place.address.latitude, place.address.longitude, distance)
            place to distance[0]
        }.filter { it.second <= 10_000 }.sortedBy { it.second }.take(maxResults).map { it.first.address }
    }
}

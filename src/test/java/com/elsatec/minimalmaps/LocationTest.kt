/*
 * Drives MainActivity's location calls through call and checks the answers, with Robolectric's
 * shadows holding permissions and the last known location. JUnit builds a new instance, and so a
 * new activity, for each test, so no grant carries over from one test to the next.
 */
package com.elsatec.minimalmaps

import android.Manifest
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.setupActivity(MainActivity::class.java)

    private fun locality(vararg arguments: Pair<String, Any?>) = activity.call("getLocality", mapOf(*arguments)).toString()

    @Test
    fun startsAndAsksForLocationPermission() {
        // The answer comes at once, before the user replies, while the request with code 34 stays
        // open.
        assertEquals("success null", activity.call("askLocationPermission").toString())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(34, request.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(activity).clearNextStartedActivities()
        // With the permission held, the call answers again but requests nothing and starts no
        // activity.
        assertEquals("success null", activity.call("askLocationPermission").toString())
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun getLocationAnswersTheLastLocation() {
        // Without permission the call fails and also asks for the permission, with the same code
        // 34.
        assertEquals("error 0 Accept location permission and try again", activity.call("getLocation").toString())
        assertEquals(34, shadowOf(activity).lastRequestedPermission.requestCode)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(activity.call("getLocation").toString().startsWith("error 0 Didn't get a valid location"))
        // getLocation succeeds only after this is set, so the failure above came from having no
        // location at all.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5007; longitude = -0.1246 })
        assertEquals(mapOf("latitude" to 51.5007, "longitude" to -0.1246), activity.call("getLocation").value)
    }

    @Test
    fun geocodeAnswersTheFirstMatch() {
        assertEquals(mapOf("latitude" to 48.8566, "longitude" to 2.3522), activity.call("geocode", mapOf("place" to "Paris")).value)
        // A place with no match answers success with null, not an error.
        assertEquals("success null", activity.call("geocode", mapOf("place" to "Atlantis")).toString())
    }

    @Test
    fun getLocalityNamesThePlace() {
        assertEquals("success \"Paris, France\"", locality("latitude" to 48.8584, "longitude" to 2.2945))
        assertEquals("success \"\"", locality("latitude" to 45.8326, "longitude" to 6.8652))
        assertEquals("success \"Somewhere\"", locality("latitude" to 0.0, "longitude" to 0.0))
        // Leaving out latitude answers an error, while a locality of "" or "Somewhere" is still a
        // success.
        assertEquals("error null lat/long null", locality("longitude" to 2.2945))
    }
}

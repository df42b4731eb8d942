package com.elsatec.minimalmaps

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val activity = Robolectric.setupActivity(MainActivity::class.java)

    @Test
    fun startsAndAsksForLocationPermission() {
        assertEquals("success null", activity.call("askLocationPermission").toString())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(34, request.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
    }
}

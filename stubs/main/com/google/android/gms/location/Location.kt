// Stand-in for Google Play services' fused location provider: the client's lastLocation is a real
// Task holding the newest last known location of Android's LocationManager (null when there is
// none).
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(private val context: Context) {
    /**
     * The Task is already complete here; Play services completes it later, once the fused provider
     * answers.
     */
    val lastLocation: Task<Location>
        @SuppressLint("MissingPermission")
        get() {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return Tasks.forResult(
                manager.allProviders.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            )
        }
}

/*
 * Filters fused location updates and publishes the accepted fix, its accuracy and a coarse flag as
 * state flows. start() checks fine-location permission, then requests high-accuracy updates and
 * also feeds in the last known location. Both sources go through accept, which drops stale,
 * inaccurate or jumpy fixes before updating the flows. stop() unregisters the callback.
 */
package com.gallanor.walkietalkie.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LocationProvider(context: Context) {
    private val appContext = context.applicationContext
    private val client: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(appContext)

    private val _location = MutableStateFlow<Location?>(null)
    val location: StateFlow<Location?> = _location.asStateFlow()

    private val _accuracyM = MutableStateFlow<Float?>(null)
    val accuracyM: StateFlow<Float?> = _accuracyM.asStateFlow()

    private val _isCoarse = MutableStateFlow(false)
    // True when the accuracy radius exceeds PRECISE_MAX_M.
    val isCoarse: StateFlow<Boolean> = _isCoarse.asStateFlow()

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val loc = result.lastLocation ?: return
            accept(loc)
        }
    }

    /**
     * Rejected fixes return before any flow changes, so the next jump check still compares against
     * the last accepted fix and the three flows stay consistent with each other.
     */
    private fun accept(loc: Location) {
        if (!isUsable(loc)) return
        val prev = _location.value
        if (prev != null && isSuspiciousJump(prev, loc)) return
        _location.value = loc
        val acc = if (loc.hasAccuracy()) loc.accuracy else null
        _accuracyM.value = acc
        // A fix with accuracy 60 m sets the flag true, one at 30 m sets it false, and a fix with
        // no accuracy also sets it false.
        _isCoarse.value = acc != null && acc > PRECISE_MAX_M
    }

    /**
     * A 50 s old fix at 100 m accuracy fails the age-and-accuracy rule, while the same fix at 70 m
     * passes. A fix with no accuracy passes only if its provider is "gps" and it is under 15 s
     * old.
     */
    private fun isUsable(loc: Location): Boolean {
        val now = System.currentTimeMillis()
        val ageMs = now - loc.time
        if (ageMs > STALE_MS) return false
        if (!loc.hasAccuracy()) return loc.provider == "gps" && ageMs < 15_000
        if (loc.accuracy > COARSE_MAX_M) return false
        if (ageMs > 45_000 && loc.accuracy > 80f) return false
        return true
    }

    private fun isSuspiciousJump(prev: Location, next: Location): Boolean {
        // An imprecise fix that jumps more than 50 m in under 5 s is ignored.
        if (next.hasAccuracy() && next.accuracy <= 40f) return false
        val results = FloatArray(1)
        Location.distanceBetween(prev.latitude, prev.longitude, next.latitude, next.longitude, results)
        // Equal or backwards timestamps clamp to 1 ms, so they count as a short interval.
        val dt = (next.time - prev.time).coerceAtLeast(1L)
        return results[0] > 50f && dt < 5_000
    }

    @SuppressLint("MissingPermission")
    fun start() {
        // Without fine permission this returns silently, and no updates arrive.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return
        val builder = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2_000L)
            .setMinUpdateIntervalMillis(1_000L)
            .setMinUpdateDistanceMeters(3f)
        // The extra batching and waiting options are set only on API 31 and above.
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setWaitForAccurateLocation(false)
            builder.setMaxUpdateDelayMillis(5_000L)
        }
        val req = builder.build()
        client.requestLocationUpdates(req, callback, null)
        // The cached fix goes through the same filter, so an old cached location is dropped by the
        // staleness check.
        client.lastLocation.addOnSuccessListener { best ->
            if (best != null) accept(best)
        }
    }

    fun stop() {
        client.removeLocationUpdates(callback)
    }

    companion object {
        const val PRECISE_MAX_M = 50f
        private const val COARSE_MAX_M = 250f
        private const val STALE_MS = 3 * 60_000L
    }
}

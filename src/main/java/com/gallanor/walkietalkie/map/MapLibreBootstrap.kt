/*
 * Initialises the MapLibre library once per process, whichever thread or screen calls first.
 */
package com.gallanor.walkietalkie.map

import android.content.Context
import org.maplibre.android.MapLibre
import org.maplibre.android.WellKnownTileServer

/** 確保 [MapLibre.getInstance] 只初始化一次。 */
object MapLibreBootstrap {
    /**
     * Volatile so a thread that sees true also sees the finished initialisation without taking the
     * lock.
     */
    @Volatile private var done = false

    fun ensure(context: Context) {
        if (done) return
        // Checked again inside the lock because another thread may have finished initialising
        // between the first check and entering the lock.
        synchronized(this) {
            if (done) return
            // The application context is passed so no Activity is kept by the library.
            MapLibre.getInstance(context.applicationContext, "", WellKnownTileServer.MapLibre)
            done = true
        }
    }
}

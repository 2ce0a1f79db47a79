/*
 * Application subclass that starts the map library bootstrap when the process is created.
 */
package com.gallanor.walkietalkie

import android.app.Application

import com.gallanor.walkietalkie.map.MapLibreBootstrap

class PichApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs after super.onCreate and before any activity starts.
        MapLibreBootstrap.ensure(this)
    }
}

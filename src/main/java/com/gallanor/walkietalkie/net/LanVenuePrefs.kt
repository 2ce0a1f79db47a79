package com.gallanor.walkietalkie.net

import android.content.Context
import android.content.SharedPreferences

/**
 * Local venue / mesh toggles, persisted in shared preferences.
 */
class LanVenuePrefs(context: Context) {
    /**
     * Uses the application context so holding this object never keeps an Activity alive. Setters
     * use apply(), so reads see new values at once while the disk write happens asynchronously.
     */
    private val sp = context.applicationContext.getSharedPreferences("pich_lan_venue", Context.MODE_PRIVATE)

    /** Host advertisement + discovery toggle; on by default. */
    var discoveryEnabled: Boolean
        get() = sp.getBoolean("discovery", true)
        set(v) = sp.edit().putBoolean("discovery", v).apply()

    /**
     * Allow forwarding voice over the mesh.
     * Off by default.
     */
    var forwardVoiceOnMesh: Boolean
        get() = sp.getBoolean("mesh_forward_voice", false)
        set(v) = sp.edit().putBoolean("mesh_forward_voice", v).apply()

    /**
     * Optional voice relay URL; blank by default. Stored trimmed.
     */
    var lanRelayUrl: String
        get() = sp.getString("lan_relay_url", "") ?: ""
        set(v) = sp.edit().putString("lan_relay_url", v.trim()).apply()
}

/*
 * Returns a random UUID that is created on the first request and kept in private shared
 * preferences, so later calls return the same string.
 */
package com.gallanor.walkietalkie.core

import android.content.Context
import java.util.UUID

object DeviceId {
    private const val PREFS = "pich_prefs"
    private const val KEY = "device_id"

    fun get(context: Context): String {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var id = p.getString(KEY, null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            p.edit().putString(KEY, id).apply()
        }
        return id
    }
}

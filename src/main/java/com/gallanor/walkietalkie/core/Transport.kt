/*
 * Declares a named, connection-aware channel that sends JSON strings.
 */
package com.gallanor.walkietalkie.core

import org.json.JSONException

/** Transport channel. */
interface Transport {
    val name: String
    val isConnected: Boolean
    @Throws(JSONException::class)
    fun send(json: String)
}

/*
 * Bundles connection state, enabled flag and group info into one Triple.
 */
package com.gallanor.walkietalkie

import com.gallanor.walkietalkie.model.ConnectionState

private suspend fun combineGroupState(
    state: ConnectionState,
    enabled: Boolean,
    info: Pair<Boolean, String>?,
) = Triple(state, enabled, info)

/*
 * Asks the engine for a voice link from the combined group state, only when connected, not
 * enabled, and group info is present.
 */
package com.gallanor.walkietalkie

import com.gallanor.walkietalkie.core.WalkieEngine
import com.gallanor.walkietalkie.model.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

private object VoiceLinkEnsurer : FlowCollector<Triple<ConnectionState, Boolean, Pair<Boolean, String>?>> {
    override suspend fun emit(value: Triple<ConnectionState, Boolean, Pair<Boolean, String>?>) {
        val (state, enabled, info) = value
        // For example, (CONNECTED, false, (true, ip)) calls ensureVoiceLink(true, ip), while null
        // info does nothing.
        if (state == ConnectionState.CONNECTED && !enabled && info != null) {
            WalkieEngine.ensureVoiceLink(info.first, info.second)
        }
    }
}

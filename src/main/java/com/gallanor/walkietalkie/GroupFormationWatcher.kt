/*
 * Each CONNECTED state begins up to three voice-link retries after waits of 5, 12 and 20 seconds,
 * about 37 seconds in all. A round ends the loop early if Wi-Fi leaves CONNECTED or the engine
 * already reports a connection.
 */
package com.gallanor.walkietalkie

import com.gallanor.walkietalkie.core.WalkieEngine
import com.gallanor.walkietalkie.model.ConnectionState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class GroupFormationWatcher(
    private val viewModel: MainViewModel,
) : FlowCollector<ConnectionState> {
        override suspend fun emit(value: ConnectionState) {
            if (value != ConnectionState.CONNECTED) return
            // 分次延遲後補強呼叫 ensureVoiceLink（cancel 會自動中斷）
            for (delayMs in listOf(5000L, 12_000L, 20_000L)) {
                delay(delayMs)
                if (viewModel.wifi.state.value != ConnectionState.CONNECTED) return
                if (WalkieEngine.connected.value) return
                // With no group info, this round makes no call but the loop keeps waiting.
                viewModel.wifi.groupInfo.value?.let { (isOwner, ownerIp) ->
                    WalkieEngine.ensureVoiceLink(isOwner, ownerIp)
                }
            }
        }
    }

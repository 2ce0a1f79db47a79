/*
 * Reacts to connection-state emissions by retrying peer discovery only when a disconnect lasts at
 * least 8 seconds.
 */
package com.gallanor.walkietalkie

import com.gallanor.walkietalkie.model.ConnectionState

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * 斷線 8 秒後若仍斷線則重新搜尋
 */
internal class OfflineDiscoveryCollector(private val viewModel: MainViewModel) :
    FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        if (value != ConnectionState.DISCONNECTED) return
        // The delay suspends this emit call, so the next state is handled only after the wait.
        delay(8000)
        // Re-reads the live state, so a reconnect within the 8 seconds skips discovery.
        if (viewModel.wifi.state.value == ConnectionState.DISCONNECTED) {
            viewModel.wifi.discoverPeers()
        }
    }
}

/*
 * Runs an endless loop that restarts Wi-Fi peer discovery at each interval while the connection is
 * neither connected nor connecting. Every few idle cycles it takes a heavier step.
 */
package com.gallanor.walkietalkie

import android.app.Application

import com.gallanor.walkietalkie.model.ConnectionState
import com.gallanor.walkietalkie.net.RelayPrefs
import com.gallanor.walkietalkie.util.EmulatorHelper
import com.gallanor.walkietalkie.util.WifiDirectPrepHelper

import kotlinx.coroutines.delay

internal suspend fun offlineDiscoveryLoop(viewModel: MainViewModel, intervalMs: Long) {
    // On emulators, waits an extra 30 s before the first interval.
    if (EmulatorHelper.isEmulator()) delay(30000)
    delay(intervalMs)
    // Counts only idle iterations, so time spent connected does not move the schedule forward.
    var cycle = 0
    // Never exits by itself and ends only when the calling coroutine is cancelled at a delay.
    while (true) {
        val app = viewModel.getApplication<Application>()
        val state = viewModel.wifi.state.value
        if (state != ConnectionState.CONNECTED &&
            state != ConnectionState.CONNECTING
        ) {
            cycle++
            if (RelayPrefs.isOfflineMode(app) && cycle % 2 == 0) {
                WifiDirectPrepHelper.disconnectFromAp(app)
            }
            // Every third idle cycle (3, 6…) uses the cleanup variant, so cycle 6 does both steps.
            if (cycle % 3 == 0) {
                viewModel.wifi.discoverPeersAfterCleanup()
            } else {
                viewModel.wifi.discoverPeers()
            }
        }
        delay(intervalMs)
    }
}

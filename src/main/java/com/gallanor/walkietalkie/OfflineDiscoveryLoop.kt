package com.gallanor.walkietalkie

import android.app.Application

import com.gallanor.walkietalkie.model.ConnectionState
import com.gallanor.walkietalkie.net.RelayPrefs
import com.gallanor.walkietalkie.util.EmulatorHelper
import com.gallanor.walkietalkie.util.WifiDirectPrepHelper

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

internal suspend fun offlineDiscoveryLoop(viewModel: MainViewModel, intervalMs: Long, cycle: Ref.IntRef) {
    // Emulators wait an extra 30 s before the first scan.
    if (EmulatorHelper.isEmulator()) delay(30000)
    delay(intervalMs)
    while (true) {
        val app = viewModel.getApplication<Application>()
        val state = viewModel.wifi.state.value
        // No scan while connected or connecting, and the cycle count doesn't advance then.
        if (state != ConnectionState.CONNECTED &&
            state != ConnectionState.CONNECTING
        ) {
            cycle.element++
            if (RelayPrefs.isOfflineMode(app) && cycle.element % 2 == 0) {
                WifiDirectPrepHelper.disconnectFromAp(app)
            }
            // Every 3rd idle cycle uses the cleanup scan; at cycle 6 both this and the AP drop
            // run.
            if (cycle.element % 3 == 0) {
                viewModel.wifi.discoverPeersAfterCleanup()
            } else {
                viewModel.wifi.discoverPeers()
            }
        }
        delay(intervalMs)
    }
}

/*
 * Replaces the LAN snapshot with the gateway probe result, synchronously on the caller's thread.
 */
package com.gallanor.walkietalkie.core

import com.gallanor.walkietalkie.net.LanDhcpDetector
import com.gallanor.walkietalkie.net.LanDhcpSnapshot

/** 立即探測閘道並更新 LAN 快照 */
fun refreshLanSnapshot(snap: LanDhcpSnapshot) {
    WalkieEngine._lanSnapshot.value = LanDhcpDetector.probeGateway(snap)
}

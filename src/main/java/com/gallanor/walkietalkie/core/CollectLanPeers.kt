/*
 * Collects discovered LAN peers; returns immediately when no discovery exists.
 */
package com.gallanor.walkietalkie.core

internal suspend fun collectLanPeers() {
    WalkieEngine.lanDiscovery?.discovered?.collect(LanPeersCollector) ?: return
}

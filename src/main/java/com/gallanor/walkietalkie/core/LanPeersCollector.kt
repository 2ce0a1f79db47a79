package com.gallanor.walkietalkie.core

import com.gallanor.walkietalkie.net.LanDiscoveredPeer
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emission replaces the whole list rather than merging.
 */
internal object LanPeersCollector : FlowCollector<List<LanDiscoveredPeer>> {
    // LAN 探索 peers 流收集器：將最新一批候選 peers 寫入 _lanPeers。
    override suspend fun emit(value: List<LanDiscoveredPeer>) { WalkieEngine._lanPeers.value = value }
}

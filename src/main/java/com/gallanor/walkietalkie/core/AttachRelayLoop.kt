/*
 * Every two seconds copies the relay client's connection state, stopping once WalkieEngine.relay
 * holds a different client.
 */
package com.gallanor.walkietalkie.core

import com.gallanor.walkietalkie.net.InternetRelayClient
import kotlinx.coroutines.delay

internal suspend fun attachRelayLoop(client: InternetRelayClient) {
    while (WalkieEngine.relay === client) {
        WalkieEngine._relayConnected.value = client.isConnected
        delay(2_000)
    }
}

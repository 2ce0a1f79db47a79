// Stand-in for the internet relay server, which these machines lack: runs the app's own
// RelayRoomServer on 127.0.0.1 (port from args, default 8080) so the relay client has a server.
package com.gallanor.walkietalkie.stubs

import com.gallanor.walkietalkie.net.RelayRoomServer

fun main(args: Array<String>) {
    val server = RelayRoomServer(args.firstOrNull()?.toInt() ?: 8080, "127.0.0.1")
    server.start()
    Thread.currentThread().join()
}

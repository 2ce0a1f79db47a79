/*
 * Sends the phone's relay URL, room, PIN, device name, stay-behind flag and team role to paired
 * Wear devices as one Data Layer item at a fixed path. The work runs in a coroutine, so the caller
 * is not blocked.
 */
package com.gallanor.walkietalkie.wear

import android.content.Context
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.gallanor.walkietalkie.net.RelayPrefs
import com.gallanor.walkietalkie.team.TeamPrefs
import com.gallanor.walkietalkie.util.DeviceDisplayName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Pushes phone-side relay / name settings to the Wear companion via Data Layer. */
object WearConfigSync {

    /**
     * The item is written under this path, so any reader of these settings has to use the same
     * path and keys.
     */
    const val CONFIG_PATH = "/pich2pich/config"

    /**
     * The default scope is created anew on each call with no owner. Pass a scope to tie the push
     * to a lifecycle.
     */
    fun push(context: Context, scope: CoroutineScope = CoroutineScope(Dispatchers.IO)) {
        scope.launch {
            // Any failure, from the prefs reads or the put, is swallowed, so a failed push is
            // dropped without retry.
            runCatching {
                val request = PutDataMapRequest.create(CONFIG_PATH).apply {
                    dataMap.putString("relay_url", RelayPrefs.getUrl(context))
                    dataMap.putString("relay_room", RelayPrefs.getRoom(context))
                    dataMap.putString("relay_pin", RelayPrefs.getRoomPin(context))
                    dataMap.putString("device_name", DeviceDisplayName.self(context))
                    dataMap.putBoolean("stay_behind", RelayPrefs.isStayBehind(context))
                    dataMap.putString("team_role", TeamPrefs(context).teamRole)
                }.asPutDataRequest().setUrgent()
                Wearable.getDataClient(context).putDataItem(request).await()
            }
        }
    }
}

/*
 * Fans each location out to three consumers in a fixed order: the guardian, the track recorder,
 * then the geofence.
 */
package com.gallanor.walkietalkie.core

import android.location.Location
import kotlinx.coroutines.flow.FlowCollector

internal object GuardianLocationCollector : FlowCollector<Location?> {
    // 位置流收集器：將每個有效位置交給守護、軌跡記錄與住家圍欄更新
    override suspend fun emit(value: Location?) {
        // Null locations are skipped without notifying any consumer.
        val l = value ?: return
        WalkieEngine.guardian.onLocation(l.latitude, l.longitude)
        WalkieEngine.trackRecorder.record(l.latitude, l.longitude)
        WalkieEngine.updateGeofence(l.latitude, l.longitude)
    }
}

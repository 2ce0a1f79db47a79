/*
 * Keeps a route-following watch as a state machine: the caller pushes positions through
 * onLocation(), and once enable() runs a coroutine also re-evaluates every 5 seconds. Each
 * evaluation compares the distance to the route with the threshold and times how long the user has
 * been off course. It then raises repeating alerts, escalates, or resolves through the three
 * callbacks. Every change is mirrored into an immutable GuardianState snapshot on the state flow.
 * configure() should come before enable(), because with an empty route evaluate() only publishes.
 */
package com.gallanor.walkietalkie.safety

import com.gallanor.walkietalkie.model.GeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 路線監護狀態機。
 * 由呼叫端透過 onLocation() 推入定位；啟用後本機每 5 秒重新評估一次。
 */
class RouteGuardian(
    private val scope: CoroutineScope,
    private val onAlert: (dev: Double, offMin: Long) -> Unit,
    private val onEscalate: (reason: String) -> Unit,
    private val onResolved: () -> Unit,
) {
    /**
     * Only publish() writes this; each write replaces the whole snapshot, so collectors never see
     * a half-updated state.
     */
    private val _state = MutableStateFlow(GuardianState())
    val state: StateFlow<GuardianState> = _state.asStateFlow()

    private var route: List<GeoPoint> = emptyList()
    private var thresholdMeters: Int = 60

    private var enabled = false
    /**
     * Epoch millis when the current off-course stretch began; 0 means the user is on course, and
     * evaluate() and resetOffCourse() both rely on that.
     */
    private var offCourseSince = 0L
    private var lastAlertAt = 0L
    private var alertCount = 0

    /**
     * NONE while waiting for the user; IGNORED still escalates after one hour; NOTIFIED stops
     * alerts until the user is back on route.
     */
    private var decision = Decision.NONE

    private var lastLat: Double? = null
    private var lastLon: Double? = null
    private var tickJob: Job? = null

    companion object {
        private const val REPEAT_INTERVAL = 60_000L       // 逾時後每 1 分再送
        private const val THIRTY_MIN = 30L * 60_000L
        private const val ONE_HOUR = 60L * 60_000L
        private const val FIRST_ALERT = 30_000L           // 0.5 分即首次提醒
    }

    fun configure(route: List<GeoPoint>, thresholdMeters: Int) {
        this.route = route
        this.thresholdMeters = thresholdMeters
        publish()
    }

    fun enable() {
        // The guard keeps a second enable() from starting a second tick loop.
        if (enabled) return
        enabled = true
        startTick()
        publish()
    }

    fun disable() {
        enabled = false
        tickJob?.cancel(); tickJob = null
        resetOffCourse()
        // onResolved fires here even when the user was never off course, so receivers must handle
        // redundant calls.
        onResolved()
        publish()
    }

    /**
     * The position is stored even while disabled, so the next enable has one to evaluate straight
     * away.
     */
    fun onLocation(lat: Double, lon: Double) {
        lastLat = lat
        lastLon = lon
        evaluate()
    }

    fun ignore() {
        if (!enabled) return
        decision = Decision.IGNORED
        onResolved()
        publish()
    }

    fun notifyNow() {
        if (!enabled) return
        decision = Decision.NOTIFIED
        onEscalate("使用者手動要求通知")
        publish()
    }

    private fun startTick() {
        tickJob?.cancel()
        tickJob = scope.launch {
            // The loop also checks enabled, so it ends on the next pass after disable() even if
            // the cancel has not yet taken effect.
            while (enabled) {
                evaluate()
                delay(5_000)
            }
        }
    }

    @Synchronized
    private fun evaluate() {
        if (!enabled || route.isEmpty()) { publish(); return }
        // With no position yet, it returns without publishing, so the state keeps its previous
        // deviation.
        val lat = lastLat ?: return
        val lon = lastLon ?: return
        val dev = GeoMath.distanceToRouteMeters(lat, lon, route)
        val now = System.currentTimeMillis()
        if (dev > thresholdMeters) {
            // Off-course time is counted from the first evaluation that finds the user outside the
            // threshold, not from when they actually left the route.
            if (offCourseSince == 0L) offCourseSince = now
            val offMs = now - offCourseSince
            // 逾時升級通知
            if (decision == Decision.NONE && offMs >= THIRTY_MIN) {
                decision = Decision.NOTIFIED
                onEscalate("偏航逾 30 分鐘未回應")
            } else if (decision == Decision.IGNORED && offMs >= ONE_HOUR) {
                decision = Decision.NOTIFIED
                onEscalate("已選擇無視，但偏航逾 1 小時")
            } else if (decision == Decision.NONE) {
                // Example with a 60 m threshold and 75 m deviation: the first alert comes once 30
                // s have passed (in practice about 30–35 s with the 5 s tick), reporting
                // 30000/60000 = 0 minutes. Later alerts come each 60 s until escalation at 30 min.
                val shouldAlert = if (alertCount == 0) offMs >= FIRST_ALERT
                                  else now - lastAlertAt >= REPEAT_INTERVAL
                if (shouldAlert) {
                    alertCount++
                    lastAlertAt = now
                    onAlert(dev, offMs / 60_000)
                }
            }
            publish(dev, offCourse = true)
        } else {
            // Returning within the threshold clears timers, the alert count and the decision, so a
            // later departure starts over from NONE.
            if (offCourseSince != 0L) {        // 拉回正軌 → 重置
                resetOffCourse()
                onResolved()
            }
            publish(dev, offCourse = false)
        }
    }

    private fun resetOffCourse() {
        offCourseSince = 0; lastAlertAt = 0; alertCount = 0; decision = Decision.NONE
    }

    /**
     * The defaults carry over the last published deviation and off-course flag, for callers that
     * don't evaluate.
     */
    private fun publish(dev: Double = _state.value.deviationMeters,
                        offCourse: Boolean = _state.value.offCourse) {
        _state.value = GuardianState(
            enabled = enabled,
            hasRoute = route.isNotEmpty(),
            offCourse = offCourse,
            deviationMeters = dev,
            offCourseSince = offCourseSince,
            decision = decision,
            alertCount = alertCount,
            needsResponse = offCourse && decision == Decision.NONE && alertCount > 0,
        )
    }
}

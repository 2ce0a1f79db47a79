package com.gallanor.walkietalkie.model

/** 地圖上的 SOS／集合點標記；kind 為 "sos" 或 "rally"，flash 時閃爍。 */
data class MapAlertPin(
    val id: String,
    val kind: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val flash: Boolean = false
)

package com.gallanor.walkietalkie.model

/** 一個經緯度點（路線、圍籬、軌跡）。 */
data class GeoPoint(val lat: Double, val lon: Double)

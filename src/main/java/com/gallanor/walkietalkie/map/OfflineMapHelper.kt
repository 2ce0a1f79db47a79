/*
 * Downloads MapLibre offline tile regions and reports their progress through caller callbacks, and
 * offers a few map helpers. Each preset download picks a style URI and a bounding box, then goes
 * through downloadRegion. That method creates the region, activates it, and turns status updates
 * into a percentage and a single final outcome. The presets wrap the caller's onComplete so that a
 * MapPrefs value is written first. The style URI switches to the bundled style whenever the
 * map_tiles asset folder is non-empty.
 */
package com.gallanor.walkietalkie.map

import android.content.Context
import android.util.Log
import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

class OfflineMapHelper(context: Context) {

    /**
     * Only the application context is kept, so the helper holds no reference to the Activity or
     * other context passed in.
     */
    private val appContext = context.applicationContext
    private val offlineManager: OfflineManager

    init {
        MapLibreBootstrap.ensure(appContext)
        offlineManager = OfflineManager.getInstance(appContext)
    }

    /**
     * A thrown exception, a null listing or an empty listing all give false. This is the same test
     * resolveStyleUri applies.
     */
    fun hasBundledAssetTiles(): Boolean = runCatching {
        !appContext.assets.list("map_tiles").isNullOrEmpty()
    }.getOrDefault(false)

    fun downloadRegion(
        styleUri: String,
        bounds: LatLngBounds,
        minZoom: Double = 12.0,
        maxZoom: Double = 18.0,
        pixelRatio: Float = 2f,
        regionName: String = "field-region",
        onProgress: (Double) -> Unit = {},
        onComplete: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        val definition = OfflineTilePyramidRegionDefinition(
            styleUri,
            bounds,
            minZoom,
            maxZoom,
            pixelRatio
        )
        // The region metadata is a small JSON object such as {"name":"near-me"}, stored as UTF-8
        // bytes.
        val metadata = JSONObject().put("name", regionName).toString()
            .toByteArray(Charset.forName("UTF-8"))

        // This flag is shared by every callback of this one download, so only one of onComplete or
        // onError reaches the caller even if the library reports completion or errors repeatedly.
        // onProgress is not gated by it and can still fire afterwards.
        val terminal = AtomicBoolean(false)
        offlineManager.createOfflineRegion(
            definition,
            metadata,
            object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(region: OfflineRegion) {
                    // Setting the state to active starts fetching, and the observer is attached to
                    // the same region right after.
                    region.setDownloadState(OfflineRegion.STATE_ACTIVE)
                    region.setObserver(object : OfflineRegion.OfflineRegionObserver {
                        override fun onStatusChanged(status: OfflineRegionStatus) {
                            val required = status.requiredResourceCount
                            // A required count of zero gives 0.0 rather than a division by zero.
                            // Otherwise, 250 completed out of 1000 required gives 25.0.
                            val percent = if (required > 0L) {
                                status.completedResourceCount.toDouble() / required.toDouble() * 100.0
                            } else 0.0
                            onProgress(percent)
                            // isComplete may be true on more than one update, and compareAndSet
                            // lets only the first of them call onComplete.
                            if (status.isComplete && terminal.compareAndSet(false, true)) {
                                onComplete()
                            }
                        }

                        override fun onError(error: OfflineRegionError) {
                            Log.e(TAG, "Offline error: ${error.reason} ${error.message}")
                            if (terminal.compareAndSet(false, true)) {
                                onError(error.message)
                            }
                        }

                        // Reaching the tile count limit ends the download as a failure, with the
                        // limit included in the message.
                        override fun mapboxTileCountLimitExceeded(limit: Long) {
                            if (terminal.compareAndSet(false, true)) {
                                onError("超過離線圖磚數量上限：$limit")
                            }
                        }
                    })
                }

                // Region creation failed, so no observer is ever attached and this is the only
                // outcome the caller gets.
                override fun onError(error: String) {
                    Log.e(TAG, "Create region failed: $error")
                    if (terminal.compareAndSet(false, true)) onError(error)
                }
            }
        )
    }

    /**
     * Fetches the whole Taiwan box at zoom 6 to 10 and sets the low-zoom flag in MapPrefs before
     * passing completion on. An error leaves the flag unchanged.
     */
    fun downloadTaiwanLowZoom(
        onProgress: (Double) -> Unit = {},
        onComplete: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        downloadRegion(
            styleUri = resolveStyleUri(appContext),
            bounds = taiwanBounds(),
            minZoom = 6.0,
            maxZoom = 10.0,
            regionName = REGION_LOW,
            onProgress = onProgress,
            onComplete = {
                MapPrefs.setLowZoomDone(appContext, true)
                onComplete()
            },
            onError = onError
        )
    }

    /**
     * Same flow as the low-zoom download, but for zoom 11 to 12 under REGION_HIGH and with its own
     * MapPrefs flag.
     */
    fun downloadTaiwanHighZoom(
        onProgress: (Double) -> Unit = {},
        onComplete: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        downloadRegion(
            styleUri = resolveStyleUri(appContext),
            bounds = taiwanBounds(),
            minZoom = 11.0,
            maxZoom = 12.0,
            regionName = REGION_HIGH,
            onProgress = onProgress,
            onComplete = {
                MapPrefs.setHighZoomDone(appContext, true)
                onComplete()
            },
            onError = onError
        )
    }

    /**
     * Same flow again for zoom 13 to 15, which sets the streets flag on success.
     */
    fun downloadTaiwanStreets(
        onProgress: (Double) -> Unit = {},
        onComplete: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        downloadRegion(
            styleUri = resolveStyleUri(appContext),
            bounds = taiwanBounds(),
            minZoom = 13.0,
            maxZoom = 15.0,
            regionName = REGION_STREETS,
            onProgress = onProgress,
            onComplete = {
                MapPrefs.setStreetsZoomDone(appContext, true)
                onComplete()
            },
            onError = onError
        )
    }

    /** 附近區域：縮放區間 13–17，半徑約 1 km（經緯度矩形近似）。 */
    fun downloadNearMe(
        centerLat: Double,
        centerLon: Double,
        onProgress: (Double) -> Unit = {},
        onComplete: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // On success the center point is saved through MapPrefs before the caller's onComplete
        // runs. Failures save nothing.
        downloadRegion(
            styleUri = resolveStyleUri(appContext),
            bounds = nearMeBounds(centerLat, centerLon),
            minZoom = 13.0,
            maxZoom = 17.0,
            regionName = REGION_NEAR_ME,
            onProgress = onProgress,
            onComplete = {
                MapPrefs.setNearMeCenter(appContext, centerLat, centerLon)
                onComplete()
            },
            onError = onError
        )
    }

    companion object {
        private const val TAG = "OfflineMapHelper"
        /**
         * resolveStyleUri returns BUNDLED_STYLE_URI when map_tiles assets exist and STYLE_URI
         * otherwise.
         */
        const val STYLE_URI = "asset://offline_style.json"
        const val BUNDLED_STYLE_URI = "asset://offline_style_bundled.json"

        /**
         * These names go into each region's metadata JSON under the key "name".
         */
        const val REGION_LOW = "taiwan-low"
        const val REGION_HIGH = "taiwan-field"
        const val REGION_STREETS = "taiwan-streets"
        const val REGION_NEAR_ME = "near-me"

        /** 附近矩形約 1 公里：緯度 ±0.008°≈±890m，經度 ±0.009° */
        const val NEAR_ME_DLAT = 0.008
        const val NEAR_ME_DLON = 0.009

        /**
         * The builder takes the extent of both corners, which gives 21.9 to 25.4 north and 119.3
         * to 122.1 east whatever the include order.
         */
        fun taiwanBounds(): LatLngBounds = LatLngBounds.Builder()
            .include(LatLng(25.4, 122.1))
            .include(LatLng(21.9, 119.3))
            .build()

        /**
         * For example, lat 25.0 and lon 121.5 give a box from 24.992 to 25.008 north and 121.491
         * to 121.509 east.
         */
        fun nearMeBounds(lat: Double, lon: Double): LatLngBounds = LatLngBounds.Builder()
            .include(LatLng(lat + NEAR_ME_DLAT, lon + NEAR_ME_DLON))
            .include(LatLng(lat - NEAR_ME_DLAT, lon - NEAR_ME_DLON))
            .build()

        /**
         * This is checked on every call, and a failed asset listing falls back to STYLE_URI.
         */
        fun resolveStyleUri(ctx: Context): String {
            val hasTiles = runCatching {
                !ctx.assets.list("map_tiles").isNullOrEmpty()
            }.getOrDefault(false)
            return if (hasTiles) BUNDLED_STYLE_URI else STYLE_URI
        }

        fun distanceMeters(
            lat1: Double,
            lon1: Double,
            lat2: Double,
            lon2: Double
        ): Double {
            // Uses the haversine formula on a sphere with the Earth's mean radius in meters.
            val r = 6371000.0
            val phi1 = Math.toRadians(lat1)
            val phi2 = Math.toRadians(lat2)
            val dPhi = Math.toRadians(lat2 - lat1)
            val dLam = Math.toRadians(lon2 - lon1)
            val h = sin(dPhi / 2) * sin(dPhi / 2) +
                cos(phi1) * cos(phi2) * sin(dLam / 2) * sin(dLam / 2)
            // For example, one degree of latitude at the same longitude gives h ≈ 7.615e-5 and a
            // result of about 111,195 m.
            return 2 * r * asin(sqrt(h))
        }
    }
}

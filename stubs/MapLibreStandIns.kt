// Stand-in for MapLibre's native renderer: libmaplibre.so is built for Android only, so here
// MapLibre.getInstance, MapView and OfflineManager throw UnsatisfiedLinkError. robolectric.properties
// instruments org.maplibre.android, which turns its native methods into no-ops; these Robolectric
// shadows do plain Java work for the natives on the app's paths: the renderer's surface is ready at
// once (getMapAsync delivers), styles load from asset:// or a URL and call back, the camera keeps its
// position and projects map taps, annotations get ids, style layers keep their layout properties,
// and offline regions read their style and report progress over their tile pyramid (tiles are
// counted, not fetched: nothing here draws them).
package com.gallanor.walkietalkie.stubs

import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.Surface
import org.json.JSONObject
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.Polygon
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.renderer.MapRenderer
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionDefinition
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.storage.FileSource
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.Property
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

/** A style from the app's assets (asset://name) or from a URL. */
internal fun readStyle(url: String): String =
    if (url.startsWith("asset://")) RuntimeEnvironment.getApplication().assets.open(url.removePrefix("asset://")).reader().use { it.readText() }
    else URL(url).readText()

/** Web Mercator, 0..1 across the world. */
private fun mercatorX(lon: Double) = (lon + 180) / 360
private fun mercatorY(lat: Double) = Math.toRadians(lat).let { (1 - ln(tan(it) + 1 / cos(it)) / PI) / 2 }

@Suppress("UNCHECKED_CAST")
private fun <T> create(type: Class<T>, vararg args: Any?): T =
    type.declaredConstructors.first { it.parameterCount == args.size }.apply { isAccessible = true }.newInstance(*args) as T

@Implements(MapRenderer::class, isInAndroidSdk = false)
class ShadowMapRenderer {
    /** No GL surface ever comes up here: the renderer reports its surface as soon as it exists. */
    @Implementation
    fun nativeInitialize(renderer: MapRenderer, pixelRatio: Float, localFontFamily: String?) {
        Handler(Looper.getMainLooper()).post { ReflectionHelpers.callInstanceMethod<Any>(renderer, "onSurfaceCreated", from(Surface::class.java, null)) }
    }
}

@Implements(className = "org.maplibre.android.maps.NativeMapView", isInAndroidSdk = false)
class ShadowNativeMapView {
    @RealObject lateinit var real: Any
    private var camera = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0)
    private var styleUrl: String? = null
    private var styleJson = """{"version":8,"sources":{},"layers":[]}"""
    private val layers = HashMap<String, Layer?>()
    private var nextId = 0L
    private var size = PointF()

    private fun notify(name: String, vararg args: ReflectionHelpers.ClassParameter<*>) = ReflectionHelpers.callInstanceMethod<Any>(real, name, *args)

    @Implementation fun nativeSetStyleUrl(url: String) { styleUrl = url; loadStyle { readStyle(url) } }
    @Implementation fun nativeGetStyleUrl() = styleUrl
    @Implementation fun nativeSetStyleJson(json: String) { styleUrl = null; loadStyle { json } }
    @Implementation fun nativeGetStyleJson() = styleJson

    /** The outcome arrives later on the main thread, as from the renderer. */
    private fun loadStyle(read: () -> String) {
        val result = runCatching { read().also { JSONObject(it) } }
        Handler(Looper.getMainLooper()).post {
            layers.clear()
            result.onSuccess { styleJson = it; notify("onDidFinishLoadingStyle") }
                .onFailure { notify("onDidFailLoadingMap", from(String::class.java, it.toString())) }
        }
    }

    /** One Layer object per style layer id, of the class its "type" names. */
    @Implementation fun nativeGetLayer(id: String): Layer? = layers.getOrPut(id) {
        val spec = JSONObject(styleJson).getJSONArray("layers").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .firstOrNull { it.getString("id") == id } ?: return null
        val type = spec.getString("type").split('-').joinToString("") { it.replaceFirstChar(Char::uppercase) }
        ReflectionHelpers.callConstructor(Class.forName("org.maplibre.android.style.layers.${type}Layer") as Class<Layer>,
            from(Long::class.javaPrimitiveType, 0L)).also {
            Shadow.extract<ShadowLayer>(it).id = id
            Shadow.extract<ShadowLayer>(it).layout["visibility"] = spec.optJSONObject("layout")?.opt("visibility")
        }
    }

    @Implementation fun nativeGetCameraPosition() = camera
    @Implementation fun nativeJumpTo(bearing: Double, lat: Double, lon: Double, pitch: Double, zoom: Double, padding: DoubleArray?) =
        move(bearing, lat, lon, pitch, zoom, padding, false)
    @Implementation fun nativeEaseTo(bearing: Double, lat: Double, lon: Double, duration: Long, pitch: Double, zoom: Double, padding: DoubleArray?, easing: Boolean) =
        move(bearing, lat, lon, pitch, zoom, padding, true)
    @Implementation fun nativeFlyTo(bearing: Double, lat: Double, lon: Double, duration: Long, pitch: Double, zoom: Double, padding: DoubleArray?) =
        move(bearing, lat, lon, pitch, zoom, padding, true)

    /** No frames to animate: the camera arrives at once and the map hears it as from the renderer.
     *  -1 (and a null padding) keeps that value, as in the native camera options. */
    private fun move(bearing: Double, lat: Double, lon: Double, pitch: Double, zoom: Double, padding: DoubleArray?, animated: Boolean) {
        fun or(v: Double, old: Double) = if (v == -1.0) old else v
        notify("onCameraWillChange", from(Boolean::class.javaPrimitiveType, animated))
        camera = CameraPosition(LatLng(lat, lon), or(zoom, camera.zoom), or(pitch, camera.tilt), or(bearing, camera.bearing), padding ?: camera.padding)
        notify("onCameraDidChange", from(Boolean::class.javaPrimitiveType, animated))
    }

    /** Pixels around the camera target (a 512 px world at zoom 0, no bearing), so map taps get their LatLng. */
    @Implementation fun nativeResizeView(w: Int, h: Int) { size = PointF(w.toFloat(), h.toFloat()) }
    private fun world() = 512 * 2.0.pow(camera.zoom)
    @Implementation fun nativePixelForLatLng(lat: Double, lon: Double) = PointF(
        ((mercatorX(lon) - mercatorX(camera.target!!.longitude)) * world() + size.x / 2).toFloat(),
        ((mercatorY(lat) - mercatorY(camera.target!!.latitude)) * world() + size.y / 2).toFloat())
    @Implementation fun nativeLatLngForPixel(px: Float, py: Float): LatLng {
        val x = mercatorX(camera.target!!.longitude) + (px - size.x / 2) / world()
        val y = mercatorY(camera.target!!.latitude) + (py - size.y / 2) / world()
        return LatLng(Math.toDegrees(atan(sinh(PI * (1 - 2 * y)))), x * 360 - 180)
    }
    /** No rendered geometry to hit: taps never land on an annotation. */
    @Implementation fun nativeQueryPointAnnotations(rect: RectF) = LongArray(0)
    @Implementation fun nativeQueryShapeAnnotations(rect: RectF) = LongArray(0)

    @Implementation fun nativeAddMarkers(markers: Array<Marker>) = LongArray(markers.size) { nextId++ }
    @Implementation fun nativeAddPolylines(lines: Array<Polyline>) = LongArray(lines.size) { nextId++ }
    @Implementation fun nativeAddPolygons(polygons: Array<Polygon>) = LongArray(polygons.size) { nextId++ }
}

@Implements(Layer::class, isInAndroidSdk = false)
class ShadowLayer {
    var id: String? = null
    val layout = HashMap<String, Any?>()
    @Implementation fun nativeGetId() = id
    @Implementation fun nativeSetLayoutProperty(name: String, value: Any?) { layout[name] = value }
    @Implementation fun nativeGetVisibility() = layout["visibility"] ?: Property.VISIBLE
}

@Implements(OfflineManager::class, isInAndroidSdk = false)
class ShadowOfflineManager {
    private var nextId = 1L

    @Implementation
    fun createOfflineRegion(fileSource: FileSource, definition: OfflineRegionDefinition, metadata: ByteArray,
                            callback: OfflineManager.CreateOfflineRegionCallback) =
        callback.onCreate(create(OfflineRegion::class.java, 0L, fileSource, nextId++, definition, metadata))
}

@Implements(OfflineRegion::class, isInAndroidSdk = false)
class ShadowOfflineRegion {
    @RealObject lateinit var region: OfflineRegion
    private var observer: OfflineRegion.OfflineRegionObserver? = null
    private var active = false
    private var started = false

    @Implementation fun setOfflineRegionObserver(o: OfflineRegion.OfflineRegionObserver) { observer = o; download() }
    @Implementation fun setOfflineRegionDownloadState(state: Int) { active = state == OfflineRegion.STATE_ACTIVE; download() }

    /** Once active and observed, on its own thread as the native one: the style, then its sources'
     *  tiles zoom by zoom (one status per zoom level). */
    private fun download() {
        val o = observer ?: return
        if (!active || started) return
        started = true
        val def = region.definition
        thread(name = "offline-region-${region.id}") {
            val style = runCatching { JSONObject(readStyle(def.styleURL!!)) }.getOrElse {
                val reason = if (it is IOException) OfflineRegionError.REASON_CONNECTION else OfflineRegionError.REASON_OTHER
                return@thread o.onError(create(OfflineRegionError::class.java, reason, it.toString()))
            }
            val sources = style.optJSONObject("sources")?.length() ?: 0
            val perZoom = (floor(def.minZoom).toInt()..ceil(def.maxZoom).toInt()).map { tiles(def.bounds!!, it) * sources }
            val required = 1 + perZoom.sum()
            var done = 1L
            o.onStatusChanged(status(done, required))
            perZoom.forEach { done += it; o.onStatusChanged(status(done, required)) }
        }
    }

    private fun status(done: Long, required: Long) =
        create(OfflineRegionStatus::class.java, OfflineRegion.STATE_ACTIVE, done, 0L, done - 1, 0L, required, true)

    /** Web Mercator tiles of zoom z covering the bounds. */
    private fun tiles(b: LatLngBounds, z: Int): Long {
        val n = 1 shl z
        fun x(lon: Double) = floor(mercatorX(lon) * n).toLong().coerceIn(0, n - 1L)
        fun y(lat: Double) = floor(mercatorY(lat) * n).toLong().coerceIn(0, n - 1L)
        return (x(b.longitudeEast) - x(b.longitudeWest) + 1) * (y(b.latitudeSouth) - y(b.latitudeNorth) + 1)
    }
}

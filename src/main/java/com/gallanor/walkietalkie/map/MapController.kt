/*
 * Draws and updates the annotations on one MapLibre map: the user's own pin, teammate pins, a
 * single SOS pin, rally pins keyed by id, an editable route and a circular group boundary. The map
 * must be attached with bind before anything shows; until then every drawing call returns at once,
 * though route points and the OSM visibility flag are still stored and applied when the style
 * finishes loading. The followSelf flag ties the camera calls together: it recentres on each self
 * update until a user gesture, a peer focus, an SOS pin or a flashing rally point turns it off,
 * and focusSelf turns it back on. tileMaxZoom caps every zoom the controller asks for, and
 * switching the online OSM layer resets it.
 */
package com.gallanor.walkietalkie.map

import android.content.Context
import android.graphics.Color
import com.gallanor.walkietalkie.team.TeamRoleLabels
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.Polygon
import org.maplibre.android.annotations.PolygonOptions
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory

/**
 * 離線地圖控制器：以 MapLibre 呈現底圖，管理自身、隊友、SOS 與集合點圖釘，
 * 以及規劃路線與群組邊界圓。
 */
class MapController(
    /** 樣式 JSON URI。離線：asset://offline_style.json；線上 OSM：https URL。 */
    private val styleUri: String = DEFAULT_STYLE,
) {

    /**
     * Null until bind is called; every public drawing method checks this and does nothing while it
     * is null.
     */
    private var map: MapLibreMap? = null
    private var selfMarker: Marker? = null

    /** 樣式是否已載入完成。 */
    private var styleReady = false
    /**
     * Teammate pins keyed by peer id, so repeated updates for the same id move one marker instead
     * of adding more.
     */
    private val peerMarkers = mutableMapOf<String, Marker>()
    /**
     * Ids whose latest update was marked stale; an id is added or removed on each updatePeer call
     * for that id.
     */
    private val stalePeerIds = mutableSetOf<String>()

    /**
     * Set to the first peer that reports a position and then to each peer focused, so focusPeer()
     * with no argument returns to the same teammate.
     */
    private var lastFocusedPeerId: String? = null
    private var sosMarker: Marker? = null
    private val rallyMarkers = mutableMapOf<String, Marker>()

    /** 圖磚實際最大縮放（離線 MBTiles 低=偏廣域；聯網 OSM=街道層）。決定 pinch MAX 與聚焦 zoom。 */
    private var tileMaxZoom: Double = BUNDLED_MAX_ZOOM

    /** 規劃路線：編輯模式下點圖新增路線點。 */
    private var routeEditing = false
    /**
     * Kept after editing is switched off, but it is only called from the click listener while
     * routeEditing is true.
     */
    private var onRoutePoint: ((Double, Double) -> Unit)? = null
    /**
     * The authoritative route; routeLine and routeMarkers are rebuilt from it on every change and
     * hold no data of their own.
     */
    private val routePoints = mutableListOf<LatLng>()
    private var routeLine: Polyline? = null
    private val routeMarkers = mutableListOf<Marker>()

    /**
     * At most one boundary circle exists; setGeofence removes the old one before it may add a new
     * one.
     */
    private var geofencePolygon: Polygon? = null

    /** 最近一次 setOnlineOsmVisible 的旗標；樣式載入完成後套用。 */
    private var pendingOsmVisible = true

    /** 顯示自身位置；followSelf=true 時每次定位更新後自動置中。 */
    private var followSelf = true

    /**
     * 1 is a non-default initial value for followSelf when bind runs? No: shared constants for the
     * camera; FOLLOW_ZOOM is only a target and always passes through cappedZoom first.
     */
    companion object {
        /** 內建離線樣式（asset）。 */
        const val DEFAULT_STYLE = "asset://offline_style.json"
        /** 內建 MBTiles 最高 zoom。 */
        private const val BUNDLED_MAX_ZOOM = 12.0
        /** 初始鏡頭：台北中心大範圍。 */
        private const val DEFAULT_LAT = 25.0330
        private const val DEFAULT_LON = 121.5654
        private const val INITIAL_ZOOM = 9.0
        /** 街道層起始 zoom。 */
        private const val STREET_ZOOM_MIN = 12.0
        private const val FOLLOW_ZOOM = 17.0
        /** 線上 OSM 圖源上限。 */
        private const val OSM_MAX_ZOOM = 19.0

        /**
         * Must run before any map view is created; it forwards to MapLibreBootstrap, which
         * initialises the library only once.
         */
        fun ensureInitialized(context: Context) {
            MapLibreBootstrap.ensure(context)
        }
    }

    /**
     * Loads the style asynchronously, so the OSM visibility and route drawn in the callback
     * reflect whatever was set before the load finished.
     */
    fun bind(map: MapLibreMap) {
        this.map = map
        map.setStyle(styleUri) { style ->
            styleReady = true
            // Applies the flag saved by setOnlineOsmVisible, which may have been called before a
            // map was bound.
            applyOsmVisibility(style, pendingOsmVisible)
            // Draws route points loaded with setRoutePoints before the map was ready.
            redrawRoute()
        }
        // 預設鏡頭放遠。
        map.cameraPosition = CameraPosition.Builder()
            .target(LatLng(DEFAULT_LAT, DEFAULT_LON))
            .zoom(INITIAL_ZOOM)
            .build()
        // Returning true consumes the click so it does not reach other click listeners; false lets
        // it pass on when not editing.
        map.addOnMapClickListener { latLng ->
            if (routeEditing) {
                routePoints.add(latLng)
                onRoutePoint?.invoke(latLng.latitude, latLng.longitude)
                redrawRoute()
                true // 消耗此次點擊
            } else false
        }
        // 使用者主動拖曳才停止自動聚焦（REASON_API_GESTURE == 1）。
        map.addOnCameraMoveStartedListener { reason ->
            if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                followSelf = false
            }
        }
    }

    /** 設定圖磚最大縮放（夾在 3–20）。 */
    fun setTileMaxZoom(z: Double) {
        // The lower bound of 3 matches the minimum used in zoomBy; this value is overwritten by
        // the next setOnlineOsmVisible call.
        tileMaxZoom = z.coerceIn(3.0, 20.0)
    }


    /** 開/關線上 OSM 底圖圖層。 */
    fun setOnlineOsmVisible(visible: Boolean) {
        // Stored first so that a later bind, whose style callback reads it, uses the latest
        // choice.
        pendingOsmVisible = visible
        // Online OSM allows zoom 19, the bundled tiles only 12; this replaces any value given to
        // setTileMaxZoom.
        tileMaxZoom = if (visible) OSM_MAX_ZOOM else BUNDLED_MAX_ZOOM
        val m = map ?: return
        // getStyle hands over the style once it is loaded, so the layer change waits for a style
        // that is still loading.
        m.getStyle { applyOsmVisibility(it, visible) }
    }

    private fun applyOsmVisibility(style: Style, visible: Boolean) {
        // A style without an "osm-tiles" layer is left unchanged.
        val layer: Layer = style.getLayer("osm-tiles") ?: return
        layer.setProperties(
            PropertyFactory.visibility(if (visible) Property.VISIBLE else Property.NONE),
        )
    }

    /** 開/關規劃路線編輯模式。開啟時點圖新增路線點並以 [onPoint](lat, lon) 回報。 */
    fun setRouteEditing(enabled: Boolean, onPoint: (Double, Double) -> Unit) {
        // Turning editing off keeps the points already placed; only clearRoute or setRoutePoints
        // removes them.
        routeEditing = enabled
        onRoutePoint = onPoint
    }

    /** 由外部（已存路線）載入路線點並重繪。 */
    fun setRoutePoints(points: List<Pair<Double, Double>>) {
        // Replaces rather than appends, so loading a saved route discards points added by clicks.
        routePoints.clear()
        points.forEach { routePoints.add(LatLng(it.first, it.second)) }
        redrawRoute()
    }

    /** 清除規劃路線。 */
    fun clearRoute() {
        routePoints.clear()
        redrawRoute()
    }

    /**
     * Removes all route annotations and rebuilds them from routePoints; with one point there are
     * only markers, with none the route vanishes.
     */
    private fun redrawRoute() {
        val m = map ?: return
        routeLine?.let { m.removePolyline(it) }; routeLine = null
        routeMarkers.forEach { m.removeMarker(it) }; routeMarkers.clear()
        if (routePoints.size >= 2) {
            routeLine = m.addPolyline(
                PolylineOptions().addAll(routePoints).width(3f).color(Color.parseColor("#1565C0")),
            )
        }
        // Marker titles count from 1, so the first point is titled "路線點 1".
        routePoints.forEachIndexed { i, p ->
            routeMarkers.add(m.addMarker(MarkerOptions().position(p).title("路線點 ${i + 1}")))
        }
    }

    /** 更新自己的位置圖釘與樓層資訊。 */
    fun updateSelf(lat: Double, lon: Double, floor: Int?) {
        val m = map ?: return
        val pos = LatLng(lat, lon)
        // A null floor gives no tag; floor 3 gives the title "我（3F）".
        val tag = floor?.let { "（${it}F）" } ?: ""
        selfMarker = upsert(selfMarker, m, pos, "我$tag")
        // Pans without changing zoom, and only while the user has not dragged the map since the
        // last focusSelf.
        if (followSelf) m.animateCamera(CameraUpdateFactory.newLatLng(pos))
    }

    /** 更新一位隊友的位置圖釘（新增或移動）。 */
    fun updatePeer(
        peerId: String,
        name: String,
        lat: Double,
        lon: Double,
        floor: Int?,
        role: String? = null,
        roleName: String? = null,
        stale: Boolean = false,
    ) {
        val m = map ?: return
        val pos = LatLng(lat, lon)
        // The role and floor parts are appended only when present, e.g. name A, role label X,
        // floor 2 and stale give "A · X（2F） · 離線最後位置".
        val roleLabel = TeamRoleLabels.label(role, roleName)
        val roleTag = if (roleLabel.isNotBlank()) " · $roleLabel" else ""
        val staleTag = if (stale) " · 離線最後位置" else ""
        val title = "$name$roleTag${floor?.let { "（${it}F）" } ?: ""}$staleTag"
        peerMarkers[peerId] = upsert(peerMarkers[peerId], m, pos, title)
        if (stale) stalePeerIds.add(peerId) else stalePeerIds.remove(peerId)
        // Stale peers still count here and in peerCount, because their markers stay on the map.
        if (lastFocusedPeerId == null) lastFocusedPeerId = peerId
    }

    /**
     * Uses the display name as the peer id, so two teammates with the same name share one marker.
     */
    @Deprecated("Use updatePeer(peerId, …)")
    fun updatePeer(name: String, lat: Double, lon: Double, floor: Int?, role: String? = null, roleName: String? = null) =
        updatePeer(name, name, lat, lon, floor, role, roleName, false)

    /** 鏡頭對準指定 peerId 或最後位置。 */
    fun focusPeer(peerId: String? = null) {
        val m = map ?: return
        val id = peerId ?: lastFocusedPeerId
        // Without a known id it falls back to the first pin in insertion order; with no pins at
        // all nothing moves and followSelf stays as it was.
        val marker = id?.let { peerMarkers[it] } ?: peerMarkers.values.firstOrNull()
        marker?.let {
            // When called with no argument and lastFocusedPeerId was null, it stays null even
            // though the camera moved to the fallback pin.
            lastFocusedPeerId = id ?: lastFocusedPeerId
            followSelf = false
            // Keeps the current zoom and only recentres.
            m.animateCamera(CameraUpdateFactory.newLatLng(it.position))
        }
    }

    /** SOS 地圖圖釘，並拉鏡頭到該位置。 */
    fun showSosPin(name: String, lat: Double, lon: Double) {
        // Only one SOS pin exists; a new alert moves the existing pin and renames it.
        val m = map ?: return
        sosMarker = upsert(sosMarker, m, LatLng(lat, lon), "🆘 $name")
        followSelf = false
        // With the bundled tiles this zooms to min(17, 12) = 12, with online OSM to 17.
        m.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), cappedZoom(FOLLOW_ZOOM)))
    }

    /**
     * Pins are keyed by id, so calling again with the same id moves and retitles it; a flash only
     * changes the emoji prefix and pulls the camera there.
     */
    fun setRallyPoint(id: String, label: String, lat: Double, lon: Double, flash: Boolean = false) {
        val m = map ?: return
        val title = if (flash) "📢 $label" else "📍 $label"
        rallyMarkers[id] = upsert(rallyMarkers[id], m, LatLng(lat, lon), title)
        if (flash) {
            followSelf = false
            m.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), cappedZoom(FOLLOW_ZOOM)))
        }
    }

    /**
     * A null id removes every rally pin; an unknown id is ignored.
     */
    fun clearRally(id: String? = null) {
        val m = map ?: return
        if (id == null) {
            rallyMarkers.values.forEach { m.removeMarker(it) }
            rallyMarkers.clear()
        } else {
            rallyMarkers.remove(id)?.let { m.removeMarker(it) }
        }
    }

    /**
     * Counts every teammate pin, including peers shown at their stale last position.
     */
    fun peerCount(): Int = peerMarkers.size

    /** 對自身位置聚焦：依目前 zoom 與圖層上下限動態 pinch。 */
    fun focusSelf() {
        // Turns following back on even if there is no self pin yet, so the next updateSelf
        // recentres.
        val m = map ?: return
        followSelf = true
        val self = selfMarker
        if (self != null) {
            val zoom = m.cameraPosition.zoom
            val target = desiredFocusZoom(zoom)
            // Differences of 0.15 or less only pan, avoiding a small zoom jump. Offline (max 12)
            // at zoom 9: target 12, so it zooms in; online (max 19) at zoom 14: target 14, so it
            // only pans.
            if (abs(target - zoom) > 0.15) {
                m.animateCamera(CameraUpdateFactory.newLatLngZoom(self.position, target))
            } else {
                m.animateCamera(CameraUpdateFactory.newLatLng(self.position))
            }
        } else {
            // 尚無定位：平移到地圖中心，避免按鈕完全無反應
            m.cameraPosition.target?.let { m.animateCamera(CameraUpdateFactory.newLatLng(it)) }
        }
    }

    /** 以當前目標為中心縮放一階（模擬 pinch）；達 maxZoom 後不再放大。 */
    fun zoomBy(delta: Double) {
        // The lower bound keeps coerceIn from receiving a maximum below its minimum; e.g. at zoom
        // 11.5 with max 12, delta +1 gives 12.
        val m = map ?: return
        val z = (m.cameraPosition.zoom + delta).coerceIn(3.0, tileMaxZoom.coerceAtLeast(3.0))
        m.animateCamera(CameraUpdateFactory.zoomTo(z))
    }

    /**
     * 顯示/更新/清除群組邊界圓（[enabled] 且半徑>0 時畫出，否則清除）。
     */
    fun setGeofence(centerLat: Double?, centerLon: Double?, radiusM: Int, enabled: Boolean) {
        // Removal comes first, so a call with enabled false, a null centre or a radius of 0 or
        // less leaves no circle.
        val m = map ?: return
        geofencePolygon?.let { m.removePolygon(it) }; geofencePolygon = null
        if (enabled && centerLat != null && centerLon != null && radiusM > 0) {
            val ring = circleRing(centerLat, centerLon, radiusM.toDouble())
            geofencePolygon = m.addPolygon(
                PolygonOptions()
                    .addAll(ring)
                    .fillColor(Color.argb(40, 255, 152, 0)) // 淡橘半透明
                    .strokeColor(Color.parseColor("#F57C00")),
            )
        }
    }

    /** 把期望 zoom 夾在目前圖源 maxZoom 以下（離線圖源 12 時放 到 12）。 */
    private fun cappedZoom(desired: Double): Double = min(desired, tileMaxZoom)

    /**
     * 聚焦自身時的目標 zoom：目前低於街道層則拉近到跟隨 zoom（受圖源上限限制），
     * 否則維持目前 zoom（不超過圖源上限）。
     */
    private fun desiredFocusZoom(current: Double): Double {
        // The street level is lowered to the tile maximum when the tiles stop below 12, so the
        // floor is never higher than the source allows.
        val zoomFloor = min(STREET_ZOOM_MIN, tileMaxZoom)
        // The 0.05 tolerance keeps a zoom just under the floor, such as 11.97 with a floor of 12,
        // from counting as too far out.
        return if (current < zoomFloor - 0.05) {
            // With a max of 19 this yields 17; with a max of 12 it yields 12.
            cappedZoom(FOLLOW_ZOOM).coerceAtLeast(zoomFloor)
        } else {
            current.coerceAtMost(tileMaxZoom)
        }
    }

    /**
     * Reuses an existing marker by setting its position and title in place, which keeps the same
     * object stored in the caller's field or map.
     */
    private fun upsert(existing: Marker?, m: MapLibreMap, pos: LatLng, title: String): Marker =
        if (existing == null) {
            m.addMarker(MarkerOptions().position(pos).title(title))
        } else {
            existing.position = pos
            existing.title = title
            existing
        }

    /** 以經緯度+半徑(公尺)算出 [steps] 個多邊形頂點組成的圓形外圈（平面近似）。 */
    private fun circleRing(lat: Double, lon: Double, radiusM: Double, steps: Int = 64): List<LatLng> {
        // A degree of latitude is taken as 111 320 m everywhere; a degree of longitude shrinks by
        // cos(lat), which makes the circle round on the ground rather than in degrees.
        val mPerDegLat = 111_320.0
        val mPerDegLon = 111_320.0 * cos(Math.toRadians(lat))
        // The loop runs from 0 to steps inclusive, so there are steps + 1 points and the last one
        // repeats the first, closing the ring.
        val out = ArrayList<LatLng>(steps + 1)
        for (i in 0..steps) {
            val a = 2 * Math.PI * i / steps
            val dx = radiusM * cos(a) // 東西公尺
            val dy = radiusM * sin(a) // 南北公尺
            // At the equator a 1 000 m radius gives a north offset of 1000 / 111320, about 0.009
            // degrees.
            out.add(LatLng(lat + dy / mPerDegLat, lon + dx / mPerDegLon))
        }
        return out
    }
}

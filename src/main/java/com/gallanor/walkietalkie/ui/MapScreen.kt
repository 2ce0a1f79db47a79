/*
 * Shows a map pane above a scrolling panel of team, distance, route and geofence cards, with a
 * drag bar between them that sets how the screen height is split. The ViewModel's flows are
 * collected as state, and each relevant value drives a LaunchedEffect that pushes it into one
 * remembered MapController, so the map is updated imperatively rather than redrawn from state.
 * Local preferences such as manual distance, offset and map height are read once into remembered
 * state and written back only by drag-end and effect code. A distance estimate is recomputed from
 * location, link and preference inputs and fed into PeerInfoCard, while the card callbacks change
 * the same state keys that trigger that recomputation.
 */
package com.gallanor.walkietalkie.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gallanor.walkietalkie.MainViewModel
import com.gallanor.walkietalkie.map.MapController
import com.gallanor.walkietalkie.map.MapPrefs
import com.gallanor.walkietalkie.map.OfflineMapHelper
import com.gallanor.walkietalkie.model.ConnectionState
import com.gallanor.walkietalkie.team.TeamRoleLabels
import com.gallanor.walkietalkie.util.DistanceEstimate
import com.gallanor.walkietalkie.util.DistancePrefs

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MapScreen(vm: MainViewModel) {
    val context = LocalContext.current
    // Remembered without keys, so one controller lives for the whole time the screen is composed
    // and the style URI is resolved only once; every effect below and the MapLibreView must share
    // this instance.
    val controller = remember {
        MapController(OfflineMapHelper.resolveStyleUri(context))
    }
    val routeDraft by vm.routeDraft.collectAsStateWithLifecycle()
    val selfLocation by vm.selfLocation.collectAsStateWithLifecycle()
    val selfFloor by vm.selfFloor.collectAsStateWithLifecycle()
    val locationAccuracy by vm.selfLocationAccuracy.collectAsStateWithLifecycle()
    val locationCoarse by vm.selfLocationCoarse.collectAsStateWithLifecycle()
    val calibrated by vm.calibrated.collectAsStateWithLifecycle()
    val peerLocation by vm.peerLocation.collectAsStateWithLifecycle()
    val connectionState by vm.connectionState.collectAsStateWithLifecycle()
    val wifiLinkRssi by vm.wifiLinkRssi.collectAsStateWithLifecycle()
    val peerTelemetry by vm.peerTelemetry.collectAsStateWithLifecycle()
    val presenceTick by vm.peerPresenceTick.collectAsStateWithLifecycle()
    // geofenceStatus is also a key of the geofence effect, so any change in the status text
    // redraws the circle.
    val geofenceStatus by vm.geofenceStatus().collectAsStateWithLifecycle()
    val thresholdMeters by vm.thresholdMeters.collectAsStateWithLifecycle()
    val lockedPeerIds by vm.lockedPeerIds.collectAsStateWithLifecycle()
    val downloadStatus by vm.mapDownloadStatus.collectAsStateWithLifecycle()
    val downloadProgress by vm.mapDownloadProgress.collectAsStateWithLifecycle()
    val pin by vm.mapAlertPin().collectAsStateWithLifecycle()
    var editing by remember { mutableStateOf(false) }
    // These values are read from the ViewModel and preferences only on first composition; because
    // remember has no keys, later recompositions keep the in-memory value.
    var geofenceRadius by remember { mutableIntStateOf(vm.geofenceRadius()) }
    var geofenceEnabled by remember { mutableStateOf(vm.geofenceEnabled()) }
    var manualOverride by remember { mutableStateOf(DistancePrefs.isManualOverride(context)) }
    var manualDistanceM by remember { mutableIntStateOf(DistancePrefs.getManualDistanceM(context)) }
    var offsetM by remember { mutableIntStateOf(DistancePrefs.getOffsetM(context)) }
    var mapHeightPercent by remember { mutableFloatStateOf(DistancePrefs.getMapHeightPercent(context)) }
    var rssiCalibrated by remember { mutableStateOf(DistancePrefs.isRssiCalibrated(context)) }
    // The drag hint stays visible until the first completed drag marks it as shown in preferences.
    var showHeightTip by remember { mutableStateOf(!DistancePrefs.isMapHeightTipShown(context)) }
    var onlineOsm by remember { mutableStateOf(MapPrefs.isOnlineOsmEnabled(context)) }
    // This is true only when the map_tiles asset folder lists at least one entry. A null listing
    // or any exception yields false, and the check runs once.
    val hasMapTiles = remember {
        runCatching { context.assets.list("map_tiles")?.isNotEmpty() == true }
            .getOrDefault(false)
    }
    // Keyed on downloadStatus, so each status change re-reads whether a near-me center is stored.
    // A finished download can therefore raise the zoom cap in the effect below.
    val hasNearMeCenter = remember(downloadStatus) { MapPrefs.hasNearMeCenter(context) }

    // This runs on first composition and on every toggle, so it also rewrites the stored flag with
    // its current value. The zoom cap is 19 when online tiles are on, otherwise 17 with a near-me
    // download, otherwise 12.
    LaunchedEffect(onlineOsm, hasNearMeCenter) {
        MapPrefs.setOnlineOsmEnabled(context, onlineOsm)
        controller.setOnlineOsmVisible(onlineOsm)
        // 線上圖 z19；有附近街道圖 z17；否則 z12
        controller.setTileMaxZoom(
            when {
                onlineOsm -> 19.0
                hasNearMeCenter -> 17.0
                else -> 12.0
            },
        )
    }

    // Each toggle re-registers the tap handler. While editing is true, map taps append points
    // through the ViewModel, which then comes back as routeDraft.
    LaunchedEffect(editing) {
        controller.setRouteEditing(editing) { lat, lon ->
            vm.addRoutePoint(lat, lon)
        }
    }
    // The whole draft is sent as (lat, lon) pairs each time it changes, not just the new point.
    LaunchedEffect(routeDraft) {
        controller.setRoutePoints(routeDraft.map { it.lat to it.lon })
    }
    // Nothing is sent until a fix exists. A floor change alone also re-sends the current position.
    LaunchedEffect(selfLocation, selfFloor) {
        selfLocation?.let { controller.updateSelf(it.latitude, it.longitude, selfFloor) }
    }
    // Telemetry entries missing latitude or longitude are skipped. The others are sent with a
    // stale flag computed against a single clock reading taken for the whole pass; the presence
    // tick repeats the pass, so a silent teammate turns stale.
    LaunchedEffect(peerTelemetry, presenceTick) {
        val now = System.currentTimeMillis()
        peerTelemetry.forEach { (peerId, telemetry) ->
            val lat = telemetry.latitude ?: return@forEach
            val lon = telemetry.longitude ?: return@forEach
            // Stale means strictly more than 30 s old: with now = 100000 and timestamp = 65000 the
            // gap is 35000 ms, so the marker is flagged stale; a gap of exactly 30000 is not.
            val stale = now - telemetry.timestamp > 30_000
            controller.updatePeer(
                peerId = peerId,
                name = telemetry.deviceName ?: "隊友",
                lat = lat,
                lon = lon,
                floor = telemetry.floor,
                role = telemetry.role,
                roleName = telemetry.roleName,
                stale = stale,
            )
        }
    }
    // A null pin does nothing. Only kind "sos" becomes an SOS pin, and every other kind is treated
    // as a rally point keyed by its id.
    LaunchedEffect(pin) {
        val alert = pin ?: return@LaunchedEffect
        if (alert.kind == "sos") {
            controller.showSosPin(alert.name, alert.lat, alert.lon)
        } else {
            controller.setRallyPoint(alert.id, alert.name, alert.lat, alert.lon, alert.flash)
        }
    }
    // This single-peer path is a fallback used only while the telemetry map is empty. It is keyed
    // on peerLocation alone, so it reads whatever peerTelemetry holds at that moment. The device
    // name doubles as the marker id, falling back to "peer".
    LaunchedEffect(peerLocation) {
        if (peerTelemetry.isNotEmpty()) return@LaunchedEffect
        val location = peerLocation ?: return@LaunchedEffect
        val lat = location.latitude ?: return@LaunchedEffect
        val lon = location.longitude ?: return@LaunchedEffect
        controller.updatePeer(
            peerId = location.deviceName ?: "peer",
            name = location.deviceName ?: "隊友",
            lat = lat,
            lon = lon,
            floor = location.floor,
            role = location.role,
            roleName = location.roleName,
        )
    }
    // The center is fetched from the ViewModel each time, while the radius and enabled flag come
    // from the local state above.
    LaunchedEffect(geofenceStatus, geofenceRadius, geofenceEnabled) {
        controller.setGeofence(
            centerLat = vm.geofenceCenterLat(),
            centerLon = vm.geofenceCenterLon(),
            radiusM = geofenceRadius,
            enabled = geofenceEnabled,
        )
    }

    // The estimate is recomputed only when one of these keys changes. The reference RSSI,
    // reference distance and path-loss values are read from preferences inside the block, not used
    // as keys. presenceTick moves at least every 10 s, so a peer fix that stops updating ages out.
    val result = remember(
        selfLocation,
        peerLocation,
        locationAccuracy,
        connectionState,
        wifiLinkRssi,
        manualOverride,
        manualDistanceM,
        offsetM,
        rssiCalibrated,
        presenceTick,
    ) {
        val peer = peerLocation
        val self = selfLocation
        // The peer fix counts as recent only if its timestamp is under 15 s old; 14999 ms
        // qualifies and 15000 does not.
        val recent = peer != null && System.currentTimeMillis() - peer.timestamp < DistanceEstimate.PEER_STALE_MS
        val metersBetween = DistanceEstimate.metersBetween(
            self?.latitude,
            self?.longitude,
            peer?.latitude,
            peer?.longitude,
        )
        // In manual mode the manual distance is passed and the offset is forced to 0. Otherwise
        // the manual distance is null and the user offset applies. result.line and result.hint
        // feed PeerInfoCard.
        DistanceEstimate.compute(
            meters = metersBetween,
            selfAcc = locationAccuracy,
            peerAcc = peer?.locAccuracyM,
            peerTimestamp = peer?.timestamp,
            peerFresh = recent,
            nearWifiConnected = connectionState == ConnectionState.CONNECTED,
            wifiRssi = wifiLinkRssi,
            manualOverride = manualOverride,
            manualDistanceM = if (manualOverride) manualDistanceM else null,
            offsetM = if (manualOverride) 0 else offsetM,
            rssiCalibrated = rssiCalibrated,
            rssiRefRssi = DistancePrefs.getRssiRefRssi(context),
            rssiRefDistanceM = DistancePrefs.getRssiRefDistanceM(context),
            pathLossN = DistancePrefs.getPathLossN(context),
        )
    }

    // 地圖高度佔比，限制在 1/4 到 3/4
    val mapWeight = (mapHeightPercent / 100f).coerceIn(0.25f, 0.75f)
    // This is the screen height in pixels, the divisor that turns drag pixels into a height
    // percentage in the drag handler.
    val screenHpx = with(LocalDensity.current) {
        LocalConfiguration.current.screenHeightDp.dp.toPx()
    }

    // Accuracy is cut toward zero by toInt, so 12.7 shows as ±12m, and the coarse mark goes inside
    // the brackets. With no accuracy there is no suffix, and with no fix a placeholder is shown.
    val selfText = selfLocation?.let { loc ->
        val acc = locationAccuracy?.toInt()
        val coarseMark = if (locationCoarse) "粗" else ""
        val accText = acc?.let { "（$coarseMark±${it}m）" } ?: ""
        "我：%.6f, %.6f%s".format(loc.latitude, loc.longitude, accText)
    } ?: "我：定位中…"

    // This stays null while there is no fix. It uses a fuller precise/coarse label than the
    // overlay text.
    val locationDetail = selfLocation?.let { loc ->
        val acc = locationAccuracy?.toInt()
        val label = if (locationCoarse) "粗定位" else "精準"
        val accText = acc?.let { "（$label ±${it}m）" } ?: ""
        "%.6f, %.6f%s".format(loc.latitude, loc.longitude, accText)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // The map takes mapWeight and the scroll column takes 1 - mapWeight, so both always fill
        // the space left by the 22 dp drag bar. clipToBounds keeps the map from drawing past its
        // box when it shrinks.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(mapWeight)
                .clipToBounds(),
        ) {
            MapLibreView(controller, modifier = Modifier.fillMaxSize())
            Text(
                text = selfText,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
                    .background(Color(0xCC0A160F))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = Color(0xFFE8F5E9),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
            // The blur hint appears only when bundled tiles exist but neither near-me tiles nor
            // online tiles are available.
            if (!hasNearMeCenter && !onlineOsm && hasMapTiles) {
                Text(
                    text = "街區可能模糊：請開線上圖或下載附近街道圖",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .background(Color(0xCC5D4037))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = Color(0xFFFFF3E0),
                    fontSize = 11.sp,
                )
            }
            // The map overlay appears only while both a status and a progress value are present. A
            // status without progress is shown only in the card below.
            if (downloadStatus != null && downloadProgress != null) {
                Text(
                    text = downloadStatus ?: "圖磚載入中…",
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 36.dp)
                        .background(Color(0xCC0A160F))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = Color(0xFFE8F5E9),
                    fontSize = 11.sp,
                )
            }
            // This label is shown whenever the bundled map_tiles assets exist, whatever layer is
            // active.
            if (hasMapTiles) {
                Text(
                    text = "台灣內建圖",
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(8.dp)
                        .background(Color(0x990A160F))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Color(0xFF7CF5C0),
                    fontSize = 11.sp,
                )
            }
        }
        // 拖曳列：上下拖曳調整地圖高度佔比
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(22.dp)
                .pointerInput(Unit) {
                    // Drag pixels become a percentage of screen height: on a 2000 px screen, a 100
                    // px drag down adds 5. The result is clamped to 25–75, matching the weight
                    // clamp, and the value is persisted only once per gesture in onDragEnd.
                    detectVerticalDragGestures(
                        onDragEnd = {
                            DistancePrefs.setMapHeightPercent(context, mapHeightPercent)
                            if (showHeightTip) {
                                // After the first completed drag, the tip is recorded as shown so
                                // it never appears again, and it is hidden immediately.
                                DistancePrefs.setMapHeightTipShown(context, true)
                                showHeightTip = false
                            }
                        },
                    ) { _, dragAmount ->
                        val deltaPercent = dragAmount / screenHpx * 100f
                        mapHeightPercent = (mapHeightPercent + deltaPercent).coerceIn(25f, 75f)
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (showHeightTip) {
                    Text(
                        text = "上下拖曳調整地圖高度",
                        color = Color(0xFF7CF5C0),
                        fontSize = 10.sp,
                    )
                }
                Box(
                    modifier = Modifier
                        .width(48.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color(0xFF7CF5C0)),
                )
            }
        }
        // The remaining height holds the cards and scrolls independently of the map.
        Column(
            modifier = Modifier
                .weight(1f - mapWeight)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
        ) {
            MapControlsRowContent(controller).invoke(this)
            // The card shows whenever a status exists. Progress is a 0–100 value scaled to 0–1 for
            // the bar, so 42.5 draws 0.425 and reads 42%.
            downloadStatus?.let { status ->
                val progress = downloadProgress
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(status, color = Color(0xFF1565C0), fontSize = 12.sp)
                        if (progress != null) {
                            Spacer(Modifier.height(6.dp))
                            LinearProgressIndicator(
                                progress = { (progress / 100.0).toFloat().coerceIn(0f, 1f) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Text("${progress.toInt()}%", fontSize = 11.sp)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
            // A local copy lets the nullable peer location be used with smart casts in the cards.
            val peer = peerLocation

            PeerInfoCard(
                selfFloor = selfFloor,
                calibrated = calibrated,
                peerDeviceName = peer?.deviceName,
                peerFloor = peer?.floor,
                peerBattery = peer?.battery,
                peerAccuracyMeters = peer?.locAccuracyM,
                peerRole = peer?.role,
                peerRoleName = peer?.roleName,
                distanceLine = result.line,
                hint = result.hint,
                selfAccuracyMeters = locationAccuracy,
                selfLocationDetail = locationDetail,
                onCalibrateFloor = { floor -> vm.calibrateFloor(floor) },
            )
            Spacer(Modifier.height(8.dp))
            // The manual, distance and offset callbacks write the local state that keys the
            // estimate block, so the shown distance updates at once. RSSI calibration sets the
            // local flag only when the ViewModel reports success, and that result is returned to
            // the card.
            DistanceAdjustCard(
                threshold = thresholdMeters,
                onThreshold = { vm.setThreshold(it) },
                showMapHeight = false,
                connectionState = connectionState,
                wifiRssi = wifiLinkRssi,
                onManualOverrideChange = { manualOverride = it },
                onManualDistanceChange = { manualDistanceM = it },
                onOffsetChange = { offsetM = it },
                onCalibrateRssi = { meters ->
                    val ok = vm.calibrateRssiAtDistance(meters)
                    if (ok) rssiCalibrated = true
                    ok
                },
                onClearRssiCalibration = {
                    vm.clearRssiCalibration()
                    rssiCalibrated = false
                },
            )
            Spacer(Modifier.height(8.dp))
            // Lock toggles and the threshold go straight to the ViewModel; the locked id set comes
            // back through the lockedPeerIds flow.
            LockAndAlarmCard(
                peerTelemetry = peerTelemetry,
                lockedPeerIds = lockedPeerIds,
                thresholdMeters = thresholdMeters,
                onToggleLock = { vm.toggleLockPeer(it) },
                onClearLocks = { vm.clearLockedPeers() },
                onApplyThreshold = { vm.setThreshold(it) },
            )
            Spacer(Modifier.height(8.dp))
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("地圖顯示", fontWeight = FontWeight.Bold)
                    // Calling focusPeer without an id is the "show all teammates" action, the same
                    // call as the focus button below.
                    OutlinedButton(
                        onClick = { controller.focusPeer() },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("顯示全部隊友") }
                }
            }
            Spacer(Modifier.height(8.dp))
            // The focus button is enabled if any telemetry entry has a latitude, or if the
            // fallback peer location has one.
            val hasLocatedPeer = peerTelemetry.values.any { it.latitude != null }
            OutlinedButton(
                onClick = { controller.focusPeer() },
                modifier = Modifier.fillMaxWidth(),
                enabled = hasLocatedPeer || peer?.latitude != null,
            ) { Text("聚焦隊友") }
            Spacer(Modifier.height(8.dp))
            MapDownloadCard(
                selfLat = selfLocation?.latitude,
                selfLon = selfLocation?.longitude,
                onlineOsm = onlineOsm,
                onOnlineOsmChange = { enabled -> onlineOsm = enabled },
            )
            Spacer(Modifier.height(8.dp))
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("路線", fontWeight = FontWeight.Bold)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { editing = !editing }) {
                            Text(if (editing) "完成編輯" else "點地圖加路線點")
                        }
                    }
                    Text("路線點數：${routeDraft.size}", fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }
            Spacer(Modifier.height(8.dp))
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("活動圍欄預覽", fontWeight = FontWeight.Bold)
                    Text(
                        "橘色圓圈顯示於地圖；開關在救援與安全頁。",
                        color = Color.Gray,
                        fontSize = 12.sp,
                    )
                    Text(geofenceStatus, color = Color(0xFF1565C0), fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }
            Spacer(Modifier.height(8.dp))
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("在線的人", fontWeight = FontWeight.Bold)
                    Text("人數：${peerTelemetry.size}（點選可聚焦）", fontSize = 14.sp)
                    // One button per telemetry entry. The role label is appended with a separator
                    // only when non-blank, and the stale rule is the same 30 s threshold used for
                    // map markers.
                    peerTelemetry.forEach { (peerId, telemetry) ->
                        val roleText = TeamRoleLabels.label(telemetry.role, telemetry.roleName)
                            .takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
                        val batteryText = telemetry.battery?.let { " 🔋$it%" }.orEmpty()
                        val stale = System.currentTimeMillis() - telemetry.timestamp > 30_000
                        val staleText = if (stale) " · 離線最後位置" else ""
                        // An entry without a latitude gives a disabled button, since there is
                        // nothing on the map to focus.
                        OutlinedButton(
                            onClick = { controller.focusPeer(peerId) },
                            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                            enabled = telemetry.latitude != null,
                        ) {
                            val floor = telemetry.floor
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    // 第一行：暱稱＋身分標籤
                                    "${telemetry.deviceName ?: "隊友"}$roleText",
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // The second line is drawn in a muted color when the entry is
                                // stale or its floor is unknown, and a missing floor shows as "?".
                                Text(
                                    // 第二行：樓層＋離線標記＋電量
                                    buildString {
                                        append("樓層：${floor ?: "?"} F")
                                        append(staleText)
                                        append(batteryText)
                                    },
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    color = if (stale || floor == null) Color(0xFF5C5C5C) else Color(0xFF5D4037),
                                )
                            }
                        }
                    }
                    // An empty telemetry map shows this message in place of any peer buttons.
                    if (peerTelemetry.isEmpty()) {
                        Text("尚無隊友位置", color = Color.Gray, fontSize = 12.sp)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

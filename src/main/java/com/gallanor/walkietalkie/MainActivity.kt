package com.gallanor.walkietalkie

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.gallanor.walkietalkie.ui.ChatScreen
import com.gallanor.walkietalkie.ui.MapScreen
import com.gallanor.walkietalkie.ui.SafetyScreen
import com.gallanor.walkietalkie.ui.SettingsScreen
import com.gallanor.walkietalkie.ui.TeamScreen
import com.gallanor.walkietalkie.ui.WalkieScreen
import com.gallanor.walkietalkie.ui.theme.PichTheme
import com.gallanor.walkietalkie.util.WifiDirectPrepHelper
import kotlinx.coroutines.flow.drop

/** Asks for the permissions, follows the lifecycle for the view model and shows the tabs. */
class MainActivity : ComponentActivity() {
    private val vm: MainViewModel by viewModels()

    private val permissions = buildList {
        add(Manifest.permission.RECORD_AUDIO)
        add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= 31) {
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (Build.VERSION.SDK_INT >= 33) {
            add(Manifest.permission.NEARBY_WIFI_DEVICES)
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }.toTypedArray()

    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.all { it }) vm.onReadyAfterPermissions()
    }

    // The scanner app returns the QR text as SCAN_RESULT.
    private val qrScan = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        r.data?.getStringExtra("SCAN_RESULT")?.let {
            Toast.makeText(this, if (vm.applyE2eeFromQr(it)) "已套用團隊金鑰" else "QR 無效", Toast.LENGTH_SHORT).show()
        }
    }

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = vm.setScreenInteractive(intent.action == Intent.ACTION_SCREEN_ON)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vm.wifiPrepAction = { WifiDirectPrepHelper.startAction(this, it) }
        vm.e2eeScanLauncher = {
            runCatching { qrScan.launch(Intent("com.google.zxing.client.android.SCAN")) }
                .onFailure { Toast.makeText(this, "找不到 QR 掃描 App", Toast.LENGTH_SHORT).show() }
        }
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) }
        ContextCompat.registerReceiver(this, screenReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            vm.onReadyAfterPermissions()
        } else {
            permissionRequest.launch(permissions)
        }
        setContent {
            PichTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    var tab by rememberSaveable { mutableIntStateOf(0) }
                    var onboarding by remember { mutableStateOf(vm.needsOnboarding()) }
                    // The engine bumps the tick when the chat tab should open (e.g. a joined call).
                    LaunchedEffect(Unit) { vm.openChatTabTick.drop(1).collect { tab = 1 } }
                    Column {
                        if (onboarding) {
                            Card(Modifier.fillMaxWidth().padding(12.dp)) {
                                Column(Modifier.padding(12.dp)) {
                                    Text("歡迎！按住「按住說話」即可對講；附近手機用「建立群組並邀請附近的人」，遠端用中繼或6碼連線。")
                                    Button(onClick = { vm.setOnboardingDone(); onboarding = false }) { Text("開始使用") }
                                }
                            }
                        }
                        TabRow(selectedTabIndex = tab) {
                            TABS.forEachIndexed { i, title -> Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) }) }
                        }
                        when (tab) {
                            0 -> WalkieScreen(vm, onGoSettings = { tab = 5 })
                            1 -> ChatScreen(vm)
                            2 -> MapScreen(vm)
                            3 -> SafetyScreen(vm)
                            4 -> TeamScreen(vm)
                            else -> SettingsScreen(vm)
                        }
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        vm.setForeground(true)
        vm.setScreenInteractive((getSystemService(POWER_SERVICE) as PowerManager).isInteractive)
    }

    override fun onResume() {
        super.onResume()
        vm.registerWifiReceiver()
    }

    override fun onPause() {
        vm.unregisterWifiReceiver()
        super.onPause()
    }

    override fun onStop() {
        vm.setForeground(false)
        super.onStop()
    }

    override fun onDestroy() {
        unregisterReceiver(screenReceiver)
        super.onDestroy()
    }

    companion object {
        private val TABS = listOf("對講", "聊天", "地圖", "安全", "團隊", "設定")
    }
}

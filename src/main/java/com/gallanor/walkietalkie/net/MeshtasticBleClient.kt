/*
 * Finds a Meshtastic node over Bluetooth LE, connects to it over GATT, and then exchanges short
 * UTF-8 text lines through a UART-style service. Received lines go to onText, and sendText writes
 * outgoing lines. A call to startScanAndConnect starts a cycle of scanning, connecting, service
 * discovery and enabling notifications, and the cycle runs until stop is called or five scans in a
 * row find nothing. The running flag gates every retry and rescan thread. The flags connected,
 * gatt and txChar are shared between the caller and the Bluetooth callback threads, and sendText
 * only succeeds after services have been discovered.
 */
package com.gallanor.walkietalkie.net

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Minimal BLE scanner + NUS-style UART client for Meshtastic devices.
 * Connects to the first device named "Meshtastic*" and passes received text lines to [onText].
 */
class MeshtasticBleClient(
    private val context: Context,
    private val onText: (String) -> Unit,
) {
    companion object {
        private const val TAG = "MeshtasticBle"
        /**
         * RX is the characteristic the node notifies with incoming text, and TX is the one this
         * client writes to.
         */
        val NUS_SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val NUS_RX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        val NUS_TX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        /** Client configuration descriptor; the node sends notifications only once it is written. */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Set by startScanAndConnect and cleared by stop, by give-up, or when Bluetooth is
     * unavailable; every delayed retry checks it first, so clearing it ends the loop.
     */
    private val running = AtomicBoolean(false)

    private var gatt: BluetoothGatt? = null
    /**
     * Volatile because it is written on the GATT callback thread and read by the timer threads and
     * by sendText.
     */
    @Volatile private var connected: Boolean = false
    private var lastDevice: BluetoothDevice? = null

    /** Consecutive scan cycles with no Meshtastic GATT connect — drives backoff + give-up. */
    private val failStreak = AtomicInteger(0)

    /** Active LE scan callback so it can be stopped from [stop]. */
    private var scanCb: ScanCallback? = null

    fun isConnected(): Boolean = connected

    /**
     * Idempotent scan — does nothing while a scan/connect cycle is already running.
     */
    fun startScanAndConnect(timeoutMs: Long = 12_000L) {
        // A second call while a cycle is running returns here without doing anything.
        if (!running.compareAndSet(false, true)) return
        beginScan(timeoutMs)
    }

    /** Scans for a Meshtastic device; on timeout retries with capped exponential backoff. */
    private fun beginScan(timeoutMs: Long) {
        val bt = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bt?.adapter
        if (adapter == null || !adapter.isEnabled) {
            Log.w(TAG, "bluetooth unavailable")
            running.set(false)
            return
        }
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            running.set(false)
            return
        }
        val filter = ScanFilter.Builder()
            .setDeviceName("Meshtastic")
            .build()
        // Any earlier failed cycle switches the scan to low-power mode; a balanced scan is used
        // again only after the streak is reset.
        val lowPower = failStreak.get() > 0
        val settings = ScanSettings.Builder()
            .setScanMode(if (lowPower) ScanSettings.SCAN_MODE_LOW_POWER else ScanSettings.SCAN_MODE_BALANCED)
            .build()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val name = result.device.name ?: return
                // The name is checked again here because the fallback scan has no filter, so any
                // named device can reach this point.
                if (!name.startsWith("Meshtastic", true)) return
                try {
                    // The scan stops at the first match, so only one device is connected per
                    // cycle.
                    scanner.stopScan(this)
                } catch (_: Throwable) {
                }
                scanCb = null
                failStreak.set(0)
                lastDevice = result.device
                connectGatt(result.device)
            }
        }
        scanCb = cb
        try {
            scanner.startScan(listOf(filter), settings, cb)
        } catch (_: Throwable) {
            // Fall back to an unfiltered scan
            scanner.startScan(null, settings, cb)
        }
        // This timer always stops this cycle's scan; when a match already stopped it, the second
        // stopScan error is swallowed.
        Thread {
            Thread.sleep(timeoutMs)
            try {
                scanner.stopScan(cb)
            } catch (_: Throwable) {
            }
            // A match that has not yet reached STATE_CONNECTED when the timer fires still counts
            // as a failure here.
            if (!connected && running.get()) {
                val streak = failStreak.incrementAndGet().coerceAtMost(5)
                // Give up after 5 empty cycles until scanning is restarted.
                if (streak >= 5) {
                    Log.w(TAG, "scan give-up after $streak failures — stop until refresh/BLE re-enable")
                    running.set(false)
                    return@Thread
                }
                // The delay doubles from 8 s: streak 1 gives 8000 ms, 2 gives 16000, 3 gives
                // 32000, and 4 gives 64000, which is capped to 60000; streak 5 gives up before
                // this line.
                val base = 8_000L * (1L shl (streak - 1))
                val delay = base.coerceAtMost(60_000L)
                Log.d(TAG, "scan timeout, retry in ${delay}ms (streak=$streak)")
                Thread.sleep(delay)
                // The check is repeated after the sleep, so a stop or a connect during the delay
                // cancels the rescan.
                if (running.get() && !connected) beginScan(timeoutMs)
            }
        }.start()
    }

    private fun connectGatt(device: BluetoothDevice) {
        gatt = device.connectGatt(context, false, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        // connected turns true before discovery, so sendText still fails on a null
                        // txChar until onServicesDiscovered sets it.
                        connected = true
                        failStreak.set(0)
                        g.discoverServices()
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        connected = false
                        // Clearing txChar makes sendText fail until a new connection discovers
                        // services again.
                        txChar = null
                        // The rescan connects a new client, so this one is released.
                        try {
                            g.close()
                        } catch (_: Throwable) {
                        }
                        Log.w(TAG, "GATT disconnected status=$status — rescan")
                        if (running.get()) {
                            // running stays true here, so this rescan calls beginScan directly
                            // rather than going through startScanAndConnect's compareAndSet.
                            Thread {
                                Thread.sleep(2_000L)
                                if (running.get() && !connected) {
                                    beginScan(12_000L)
                                }
                            }.start()
                        }
                    }
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                val svc = g.getService(NUS_SERVICE) ?: return
                // TX is set before the RX check, so sending can work even when the RX
                // characteristic is missing.
                txChar = svc.getCharacteristic(NUS_TX)
                val rx = svc.getCharacteristic(NUS_RX) ?: return
                g.setCharacteristicNotification(rx, true)
                // Without this descriptor write the node does not send notifications, even though
                // they are enabled locally.
                rx.getDescriptor(CCCD)?.let { d ->
                    d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    g.writeDescriptor(d)
                }
                Log.d(TAG, "NUS ready ${device.name}")
            }

            @Deprecated("Deprecated in Java")
            @Suppress("DEPRECATION")
            override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
                val raw = ch.value ?: return
                val s = runCatching { raw.toString(Charsets.UTF_8).trim() }.getOrNull() ?: return
                if (s.isBlank()) return
                // Lines longer than 220 characters are dropped, not truncated.
                if (s.length > 220) return
                onText(s)
            }
        })
    }

    /**
     * Set by onServicesDiscovered and cleared on disconnect and by stop.
     */
    private var txChar: BluetoothGattCharacteristic? = null

    /** Send a short UTF-8 line (up to 180 chars). Returns false if not connected or the write fails. */
    fun sendText(text: String): Boolean {
        val g = gatt ?: run {
            Log.w(TAG, "TX fail: no gatt")
            return false
        }
        val tx = txChar ?: run {
            Log.w(TAG, "TX fail: no tx char")
            return false
        }
        if (!connected) {
            Log.w(TAG, "TX fail: not connected")
            return false
        }
        // The 180 limit counts characters, not bytes, so non-ASCII text can encode to more than
        // 180 bytes.
        val bytes = text.take(180).toByteArray(Charsets.UTF_8)
        return try {
            tx.value = bytes
            // false means the Android stack did not start the write, for example while another
            // GATT operation is still pending.
            val ok = g.writeCharacteristic(tx)
            if (!ok) Log.w(TAG, "writeCharacteristic returned false")
            ok
        } catch (e: Throwable) {
            Log.w(TAG, "TX exception: ${e.message}")
            false
        }
    }

    fun stop() {
        // running is cleared first, so any pending retry or disconnect-rescan thread sees it and
        // does not scan again.
        running.set(false)
        connected = false
        // Resetting the streak means the next startScanAndConnect begins with a balanced scan.
        failStreak.set(0)
        scanCb?.let { cb ->
            val bt = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val scanner = bt?.adapter?.bluetoothLeScanner
            try {
                scanner?.stopScan(cb)
            } catch (_: Throwable) {
            }
        }
        scanCb = null
        try {
            gatt?.close()
        } catch (_: Throwable) {
        }
        gatt = null
        txChar = null
        lastDevice = null
    }
}

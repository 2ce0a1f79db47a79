/*
 * Checks the BLE side of the Meshtastic link with Robolectric Bluetooth shadows. The first test
 * forces MeshtasticBleClient and MeshtasticTransport into a ready state by setting private fields,
 * then shows that send writes a line to the NUS TX characteristic which parseIncoming turns back
 * into the same message. The second drives the GATT callback: a connect makes the client write the
 * notification enable value to the CCCD of RX, a characteristic change hands the raw line to the
 * client's callback, and a disconnect closes the GATT. The field names "gatt", "txChar",
 * "connected" and "ble" must match the private fields, or getDeclaredField throws
 * NoSuchFieldException.
 */
package com.gallanor.walkietalkie.net

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import com.gallanor.walkietalkie.model.MsgType
import com.gallanor.walkietalkie.model.WireMessage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class MeshtasticTransportTest {
    /**
     * getDeclaredField searches only the object's own runtime class, not its superclasses.
     */
    private fun setField(target: Any, name: String, value: Any) =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)

    @Test
    fun txtLineWrittenBySendParsesBack() {
        val ctx = RuntimeEnvironment.getApplication()
        // A BLE client with a ready NUS TX characteristic: send writes its line there.
        val ble = MeshtasticBleClient(ctx) {}
        val tx = BluetoothGattCharacteristic(MeshtasticBleClient.NUS_TX, BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        // Gives the client a real shadow-backed BluetoothGatt to write through; the empty callback
        // ignores all events.
        setField(ble, "gatt", device.connectGatt(ctx, false, object : BluetoothGattCallback() {}))
        setField(ble, "txChar", tx)
        setField(ble, "connected", true)
        val transport = MeshtasticTransport(ctx, MeshtasticPrefs(ctx)) {}
        setField(transport, "ble", ble)

        transport.send(WireMessage(senderId = "s1", senderName = "Bob", type = MsgType.TEXT, text = "hello mesh").toJson())

        @Suppress("DEPRECATION")
        val back = WireMessage.fromJson(MeshtasticTransport.parseIncoming(String(tx.value, Charsets.UTF_8)))
        assertEquals(MsgType.TEXT, back.type)
        assertEquals("hello mesh", back.text)
        assertEquals("Bob", back.senderName)
    }

    @Test
    fun bleClientTurnsOnNotificationsReadsLinesAndReleasesALostLink() {
        val ctx = RuntimeEnvironment.getApplication()
        val lines = ArrayList<String>()
        val ble = MeshtasticBleClient(ctx) { lines.add(it) }
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        // Calls the private connectGatt(BluetoothDevice) by reflection; it stores the GATT that
        // the next line reads.
        ReflectionHelpers.callInstanceMethod<Unit>(ble, "connectGatt", ReflectionHelpers.ClassParameter.from(BluetoothDevice::class.java, device))
        val gatt = ReflectionHelpers.getField<BluetoothGatt>(ble, "gatt")
        val rx = BluetoothGattCharacteristic(MeshtasticBleClient.NUS_RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        rx.addDescriptor(BluetoothGattDescriptor(MeshtasticBleClient.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        // The NUS service with RX and its CCCD is made discoverable, so the service discovery that
        // follows the connect finds it.
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(MeshtasticBleClient.NUS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(rx) })
        val callback = shadowOf(gatt).gattCallback
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // The shadow records the last bytes written, which must be the notification enable value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        @Suppress("DEPRECATION")
        rx.value = "TXT|Bob|hi".toByteArray()
        @Suppress("DEPRECATION")
        callback.onCharacteristicChanged(gatt, rx)
        // The line reaches the callback exactly as received, unparsed.
        assertEquals(listOf("TXT|Bob|hi"), lines)
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        // A lost link must close the GATT, not only drop the connected state.
        assertTrue(shadowOf(gatt).isClosed)
    }
}

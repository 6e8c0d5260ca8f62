// Stand-in for the Si Kudit gadget, a BLE peripheral that can't be had here. It plays the device
// on Robolectric's Bluetooth shadows: it advertises, accepts the GATT connection, serves the
// KuditLink service, answers each write and joins the chunks it receives into frames.
package com.obmetor.kuditcompanion.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.obmetor.kuditcompanion.protocol.KuditLink
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.ByteArrayOutputStream
import java.util.UUID

class KuditGadget(context: Context, val name: String = "Si Kudit", val address: String = "C0:DE:00:00:4B:01", private val rssi: Int = -58) {
    /** Every newline-ended frame received on RX, in order. */
    val frames = mutableListOf<String>()
    /** When false, service discovery gets no answer, as from a peripheral that stalls. */
    var answersDiscovery = true
    private val pending = ByteArrayOutputStream()
    private var gatt: BluetoothGatt? = null
    private var client: BluetoothGattCallback? = null

    private val service = BluetoothGattService(UUID.fromString(KuditLink.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val rx = BluetoothGattCharacteristic(UUID.fromString(KuditLink.RX_UUID), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val tx = BluetoothGattCharacteristic(UUID.fromString(KuditLink.TX_UUID), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
    private val handler = Handler(Looper.getMainLooper())
    private val device: BluetoothDevice = ShadowBluetoothDevice.newInstance(address)

    init {
        tx.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(rx)
        service.addCharacteristic(tx)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        // Advertises every ADVERTISING_INTERVAL_MS to the scans running then, as a peripheral does.
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val advertisement = ScanResult(device, null, rssi, 0L)
        handler.post(object : Runnable {
            override fun run() {
                scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement) }
                handler.postDelayed(this, ADVERTISING_INTERVAL_MS)
            }
        })
    }

    /** Frames received so far that start with prefix. */
    fun framesStartingWith(prefix: String) = frames.filter { it.startsWith(prefix) }

    /** Sends a message to the phone as a TX notification. */
    fun notify(message: String) {
        val active = gatt ?: error("not connected")
        client?.onCharacteristicChanged(active, tx, message.toByteArray(Charsets.UTF_8))
    }

    private fun accept(newGatt: BluetoothGatt) {
        val shadow = shadowOf(newGatt)
        val phone = shadow.gattCallback
        gatt = newGatt
        client = phone
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(tx)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = phone.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                if (answersDiscovery) phone.onServicesDiscovered(gatt, status)
            }
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = phone.onDescriptorWrite(gatt, descriptor, status)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                receive(characteristic.value)
                phone.onCharacteristicWrite(gatt, characteristic, status)
            }
        })
        shadow.notifyConnection(address)
    }

    private fun receive(chunk: ByteArray) {
        pending.write(chunk)
        var text = pending.toString(Charsets.UTF_8)
        while ('\n' in text) {
            frames += text.substringBefore('\n')
            text = text.substringAfter('\n')
        }
        pending.reset()
        pending.write(text.toByteArray(Charsets.UTF_8))
    }

    private companion object {
        const val ADVERTISING_INTERVAL_MS = 100L
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}

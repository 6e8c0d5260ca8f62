/*
 * Callback contract for Bluetooth LE events: scan start, device discovery with signal strength,
 * connection changes, incoming messages, logs and errors.
 */
package com.obmetor.kuditcompanion.ble

interface BleListener {
    fun onScanStarted()
    fun onDeviceFound(name: String, address: String, rssi: Int)
    fun onConnected(name: String)
    fun onDisconnected(reason: String)
    fun onMessage(message: String)
    fun onLog(message: String)
    fun onError(message: String)
}

/*
 * Keeps one BLE link to a device that offers the KuditLink service. A cold reset clears the old
 * state, a low-latency scan takes the first matching advertisement, and a GATT client then
 * connects, discovers services, tries to enable TX notifications and reaches READY. Android
 * callbacks are reposted to a main-thread handler, and each stage checks that its gatt is still
 * the current one. Queued text goes out to RX in 20-byte chunks, one write at a time. Timeouts,
 * repeated write failures or unexpected disconnects close the session and schedule a rescan with
 * growing backoff.
 */
package com.obmetor.kuditcompanion.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.ActivityCompat
import com.obmetor.kuditcompanion.protocol.KuditLink
import java.nio.charset.StandardCharsets
import java.util.ArrayDeque
import java.util.UUID
import kotlin.math.max

/**
 * Lint's missing-permission check is silenced for the whole class. Permissions are instead checked
 * at runtime by hasBlePermissions, through validateBluetoothReady before a scan, in connectGatt,
 * and before stopScan.
 */
@SuppressLint("MissingPermission")
class KuditBleManager(context: Context, private val listener: BleListener) {
    /**
     * The application context is kept, so the manager holds no reference to an Activity passed in
     * as context.
     */
    private val appContext = context.applicationContext
    private val bluetoothManager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * The adapter is read from the system service on every access, so a Bluetooth toggle is seen.
     * scanner is null whenever there is no adapter.
     */
    private val adapter: BluetoothAdapter? get() = bluetoothManager.adapter
    private val scanner get() = adapter?.bluetoothLeScanner
    /**
     * All reposted callbacks, timeouts, retries and reconnect timers run on this main-looper
     * handler, so the mutable fields below are changed from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the last connected address and the app version code that detectAppUpgrade compares
     * against.
     */
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val serviceUuid = UUID.fromString(KuditLink.SERVICE_UUID)
    private val rxUuid = UUID.fromString(KuditLink.RX_UUID)
    private val txUuid = UUID.fromString(KuditLink.TX_UUID)

    /**
     * Pending outgoing payloads. The head is the request currently being written, and its offset
     * advances chunk by chunk.
     */
    private val queue = ArrayDeque<BleWriteRequest>()

    private var gatt: BluetoothGatt? = null
    private var rxCharacteristic: BluetoothGattCharacteristic? = null
    private var txCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Volatile, so isConnected and isBusy read from another thread see the phase last written on
     * the main thread.
     */
    @Volatile private var phase = Phase.IDLE
    /**
     * True from a started chunk write until its callback or timeout. While it is set, processQueue
     * starts nothing, so at most one chunk is in flight.
     */
    private var writeInProgress = false
    /**
     * Set only when the CCCD write succeeds. The heartbeat ping and its timeout run only while
     * this is true.
     */
    private var notificationsOperational = false
    /**
     * Set by disconnect and shutdown and cleared by a cold session. While it is set,
     * scheduleReconnectScan does nothing and a STATE_DISCONNECTED is reported as user-initiated.
     */
    private var manualDisconnect = false

    /**
     * Evaluated during construction, after prefs is initialised, because Kotlin runs property
     * initialisers in declaration order. When true, the first startAutoConnect also forgets the
     * stored address.
     */
    private var upgradeResetPending = detectAppUpgrade()
    private var preferredAddress: String? = null
    private var reconnectRunnable: Runnable? = null
    private var reconnectAttempts = 0
    /**
     * Size of the chunk in flight. It is added to the head's offset only when the write callback
     * reports success.
     */
    private var pendingChunkLength = 0
    private var awaitingHeartbeat = false
    private var connectedAt = 0L
    private var lastRxAt = 0L
    private var lastHeartbeatAt = 0L
    /**
     * Only recorded and logged. Chunk size stays UNIVERSAL_CHUNK_SIZE whatever MTU the stack
     * reports.
     */
    private var negotiatedMtu = DEFAULT_MTU
    private var scanResultCount = 0
    private var matchingResultCount = 0
    private var scanRunning = false

    val isBluetoothEnabled: Boolean get() = adapter?.isEnabled == true
    val isConnected: Boolean get() = phase == Phase.READY && gatt != null && rxCharacteristic != null
    /**
     * Since && binds tighter than ||, this reads as (phase is neither IDLE nor SHUTDOWN) or a
     * reconnect is pending. For example, IDLE with a scheduled rescan still counts as busy.
     */
    val isBusy: Boolean get() = phase != Phase.IDLE && phase != Phase.SHUTDOWN || reconnectRunnable != null

    /**
     * Always clears the stored address. The next scan can then match only on the advertised
     * service UUID or a name containing "Kudit".
     */
    fun connectFresh() = runOnMain { beginColdSession(clearStoredAddress = true, reason = "koneksi manual") }

    fun forceReconnect() = connectFresh()

    /**
     * Does nothing while a session, reset or scheduled reconnect exists. The stored address is
     * reused unless an app upgrade was detected at construction.
     */
    fun startAutoConnect() = runOnMain {
        if (phase == Phase.SHUTDOWN || !validateBluetoothReady()) return@runOnMain
        if (phase == Phase.IDLE && reconnectRunnable == null) {
            beginColdSession(
                clearStoredAddress = upgradeResetPending,
                reason = if (upgradeResetPending) "pemulihan setelah update" else "auto reconnect",
            )
        }
    }

    fun startScan() = connectFresh()

    fun stopScan() = runOnMain { stopScanInternal() }

    fun enqueue(payload: String) = runOnMain { enqueueInternal(payload, front = false) }

    /**
     * Tears everything down but leaves manualDisconnect false and keeps the stored address. No
     * reconnect is scheduled here, so a new session needs another start call.
     */
    fun onBluetoothUnavailable() = runOnMain {
        manualDisconnect = false
        cancelAllCallbacks(); stopScanInternal(); clearWriteState()
        closeGatt(detachGatt()); phase = Phase.IDLE
        listener.onDisconnected("Bluetooth HP nonaktif; semua sesi BLE ditutup.")
    }

    /**
     * detachGatt runs before closeGatt. A later STATE_DISCONNECTED for the old gatt then fails the
     * identity check in handleConnectionState and cannot trigger a reconnect.
     */
    fun disconnect(forgetDevice: Boolean = false) = runOnMain {
        manualDisconnect = true; reconnectAttempts = 0
        cancelAllCallbacks(); stopScanInternal(); clearWriteState()
        if (forgetDevice) prefs.edit().remove(KEY_LAST_ADDRESS).apply()
        closeGatt(detachGatt()); phase = Phase.IDLE
        listener.onDisconnected("Diputuskan pengguna")
    }

    /**
     * No listener callback is sent. startAutoConnect and scheduleReconnectScan refuse to act in
     * SHUTDOWN, but connectFresh still starts a cold session.
     */
    fun shutdown() = runOnMain {
        manualDisconnect = true
        cancelAllCallbacks(); stopScanInternal(); clearWriteState()
        closeGatt(detachGatt()); phase = Phase.SHUTDOWN
    }

    /**
     * Off the main thread, the block is posted, so the public methods return before their work has
     * run.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
    }

    /**
     * If the version lookup throws, the code 0 is used. The stored default of -1 means a first
     * install also counts as an upgrade: -1 differs from any code, so the version is saved and the
     * last address removed.
     */
    private fun detectAppUpgrade(): Boolean {
        val currentCode = runCatching {
            val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        }.getOrDefault(0L)
        val storedCode = prefs.getLong(KEY_APP_VERSION, -1L)
        val upgraded = storedCode != currentCode
        if (upgraded) prefs.edit().putLong(KEY_APP_VERSION, currentCode).remove(KEY_LAST_ADDRESS).apply()
        return upgraded
    }

    /**
     * Checks permissions, then adapter enabled, then scanner presence. Only the first failing
     * check is reported through onError.
     */
    private fun validateBluetoothReady(): Boolean {
        if (!hasBlePermissions()) { listener.onError("Izin Nearby Devices/Bluetooth belum diberikan."); return false }
        if (adapter?.isEnabled != true) { listener.onError("Bluetooth HP belum aktif."); return false }
        if (scanner == null) { listener.onError("BLE scanner belum siap; tunggu Bluetooth stabil."); return false }
        return true
    }

    /**
     * Clears timers, scan and queue before touching the gatt, then parks in RESETTING for
     * COLD_RESET_DELAY_MS. The delayed start only proceeds if no disconnect or other transition
     * happened meanwhile. After a second reset inside that window, the later start finds SCANNING
     * and does nothing.
     */
    private fun beginColdSession(clearStoredAddress: Boolean, reason: String) {
        if (!validateBluetoothReady()) return
        manualDisconnect = false; reconnectAttempts = 0
        cancelAllCallbacks(); stopScanInternal(); clearWriteState()
        if (clearStoredAddress) {
            prefs.edit().remove(KEY_LAST_ADDRESS).apply()
            preferredAddress = null
        } else {
            preferredAddress = prefs.getString(KEY_LAST_ADDRESS, null)
        }
        upgradeResetPending = false
        val old = detachGatt(); closeGatt(old)
        phase = Phase.RESETTING
        // Cancels any classic discovery on the adapter. An exception here is ignored.
        runCatching { adapter?.cancelDiscovery() }
        listener.onLog("BLE cold reset ($reason): scan, queue, GATT, dan alamat lama dibersihkan.")
        handler.postDelayed({
            if (!manualDisconnect && phase == Phase.RESETTING) { phase = Phase.IDLE; startScanInternal() }
        }, COLD_RESET_DELAY_MS)
    }

    /**
     * Uses an empty filter list, so every advertisement is reported and matching is done in
     * matchesKudit. A failed start drops back to IDLE and schedules a rescan with at least
     * SCANNER_ERROR_COOLDOWN_MS.
     */
    private fun startScanInternal() {
        if (!validateBluetoothReady() || phase != Phase.IDLE) return
        cancelReconnect(); scanResultCount = 0; matchingResultCount = 0
        phase = Phase.SCANNING; scanRunning = false
        listener.onScanStarted(); listener.onLog("Scan BLE tunggal dimulai (UUID, nama, dan alamat).")
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setReportDelay(0L).build()
        // An exception from startScan counts as a failure and is logged by class name only.
        val started = runCatching { scanner?.startScan(emptyList(), settings, scanCallback) ?: Unit }
            .onFailure { listener.onLog("Start scan exception: ${it.javaClass.simpleName}") }.isSuccess
        if (!started) {
            phase = Phase.IDLE; listener.onError("Gagal memulai BLE scan."); scheduleReconnectScan(SCANNER_ERROR_COOLDOWN_MS); return
        }
        // scanRunning tells stopScanInternal whether stopScan has to be called.
        scanRunning = true
        handler.removeCallbacks(scanTimeoutRunnable)
        handler.postDelayed(scanTimeoutRunnable, SCAN_TIMEOUT_MS)
    }

    /**
     * Safe to call repeatedly. It only moves SCANNING back to IDLE and leaves every later phase
     * alone.
     */
    private fun stopScanInternal() {
        handler.removeCallbacks(scanTimeoutRunnable)
        if (scanRunning && hasBlePermissions()) runCatching { scanner?.stopScan(scanCallback) }
        scanRunning = false
        if (phase == Phase.SCANNING) phase = Phase.IDLE
    }

    /**
     * Scan callbacks arrive off the main thread and are reposted. A batch is reduced to its
     * strongest matching result by RSSI.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handler.post { handleScanResult(result) }
        }
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.filter { it.matchesKudit() }.maxByOrNull { it.rssi }?.let { result ->
                handler.post { handleScanResult(result) }
            }
        }
        // Recovery goes through scannerRecoveryRunnable instead of scheduleReconnectScan, so
        // reconnectAttempts is not advanced. A registration failure waits REGISTRATION_RECOVERY_MS
        // (6 s); other errors wait SCANNER_ERROR_COOLDOWN_MS (3 s).
        override fun onScanFailed(errorCode: Int) {
            handler.post {
                scanRunning = false
                handler.removeCallbacks(scanTimeoutRunnable)
                if (phase == Phase.SCANNING) phase = Phase.IDLE
                val label = when (errorCode) {
                    SCAN_FAILED_ALREADY_STARTED -> "ALREADY_STARTED"
                    SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "REGISTRATION_FAILED"
                    SCAN_FAILED_INTERNAL_ERROR -> "INTERNAL_ERROR"
                    SCAN_FAILED_FEATURE_UNSUPPORTED -> "UNSUPPORTED"
                    SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES -> "NO_RESOURCES"
                    else -> "CODE_$errorCode"
                }
                listener.onError("Scan BLE gagal: $label")
                runCatching { if (hasBlePermissions()) scanner?.stopScan(this) }
                handler.removeCallbacks(scannerRecoveryRunnable)
                handler.postDelayed(
                    scannerRecoveryRunnable,
                    if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) REGISTRATION_RECOVERY_MS else SCANNER_ERROR_COOLDOWN_MS,
                )
            }
        }
    }

    /**
     * The first matching result ends the scan. Later results are dropped because the phase is no
     * longer SCANNING. The GATT connect waits SCAN_TO_GATT_GAP_MS after stopping the scan and is
     * skipped if anything changed the phase in between.
     */
    private fun handleScanResult(result: ScanResult) {
        if (phase != Phase.SCANNING) return
        scanResultCount += 1
        if (!result.matchesKudit()) return
        matchingResultCount += 1
        stopScanInternal(); phase = Phase.CONNECTING
        val device = result.device; val rssi = result.rssi
        handler.postDelayed({
            if (phase == Phase.CONNECTING && !manualDisconnect) connectGatt(device, rssi)
        }, SCAN_TO_GATT_GAP_MS)
    }

    // A result matches on the advertised service, a "Kudit" name (device name preferred) or the stored address.
    private fun ScanResult.matchesKudit(): Boolean {
        // Reading device.name can throw a SecurityException. It is caught and falls back to the
        // name in the scan record. A null preferredAddress never matches.
        val name = runCatching { device.name }.getOrNull() ?: scanRecord?.deviceName
        val hasName = name?.contains("Kudit", ignoreCase = true) == true
        val hasService = scanRecord?.serviceUuids?.any { it.uuid == serviceUuid } == true
        val hasStoredAddress = preferredAddress?.equals(device.address, ignoreCase = true) == true
        return hasService || hasName || hasStoredAddress
    }

    /**
     * Opens a direct LE connection (autoConnect false). If the stack returns no client, the
     * session goes to IDLE and a rescan is scheduled with at least GATT_ERROR_COOLDOWN_MS.
     */
    private fun connectGatt(device: BluetoothDevice, rssi: Int) {
        if (!hasBlePermissions() || phase != Phase.CONNECTING) return
        val name = runCatching { device.name }.getOrNull() ?: "Si Kudit"
        listener.onDeviceFound(name, device.address, rssi)
        listener.onLog("Membuka GATT baru ke $name (${device.address})…")
        val newGatt = runCatching {
            device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        }.getOrNull()
        if (newGatt == null) {
            phase = Phase.IDLE
            listener.onDisconnected("Android gagal membuat GATT client baru.")
            scheduleReconnectScan(GATT_ERROR_COOLDOWN_MS)
            return
        }
        // From here on, every GATT callback is compared against this instance. Callbacks from
        // older clients are ignored or closed.
        gatt = newGatt
        handler.removeCallbacks(connectionTimeoutRunnable)
        // This timeout is armed again when STATE_CONNECTED arrives and cleared once READY.
        handler.postDelayed(connectionTimeoutRunnable, CONNECTION_TIMEOUT_MS)
    }

    /**
     * Acts only in the phases before READY, so a connected session is never closed by a stale
     * timeout.
     */
    private val connectionTimeoutRunnable = Runnable {
        if (phase == Phase.CONNECTING || phase == Phase.DISCOVERING || phase == Phase.SUBSCRIBING) {
            recoverConnection("Koneksi GATT timeout; sesi ditutup total.", GATT_ERROR_COOLDOWN_MS)
        }
    }

    /**
     * Runs SERVICE_DISCOVERY_DELAY_MS after STATE_CONNECTED, on whatever gatt is current at that
     * moment.
     */
    private val discoveryRunnable = Runnable { gatt?.let { discoverServices(it) } }
    /**
     * If the CCCD write callback does not arrive within DESCRIPTOR_TIMEOUT_MS, the connection
     * completes without notifications.
     */
    private val descriptorTimeoutRunnable = Runnable {
        val active = gatt ?: return@Runnable
        if (phase == Phase.SUBSCRIBING) {
            notificationsOperational = false
            listener.onLog("CCCD timeout; koneksi dilanjutkan write-only.")
            completeConnection(active)
        }
    }
    /**
     * A missing write callback is treated like a failed write on the head request. With
     * MAX_WRITE_RETRIES = 2, the first and second timeouts retry after WRITE_RETRY_MS, and the
     * third makes retryCount 3, which triggers recoverConnection.
     */
    private val writeTimeoutRunnable = Runnable {
        if (writeInProgress && phase == Phase.READY) {
            writeInProgress = false; pendingChunkLength = 0
            val head = synchronized(queue) { queue.peekFirst() } ?: return@Runnable
            head.retryCount += 1
            if (head.retryCount <= MAX_WRITE_RETRIES) handler.postDelayed({ processQueue() }, WRITE_RETRY_MS)
            else recoverConnection("Write callback timeout berulang.", GATT_ERROR_COOLDOWN_MS)
        }
    }

    /**
     * Runs every HEARTBEAT_CHECK_MS while READY. Example: last RX at 0 s, so checks at 12, 24, 36
     * and 48 s. At 48 s, with 45 s idle, a ping goes to the front of the queue. A check at 60 s
     * sees 12 s waited and continues. At 72 s, with 24 s ≥ 15 s and nothing received, the
     * connection is recovered.
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            if (phase != Phase.READY) return
            val now = SystemClock.elapsedRealtime()
            // Without notifications no reply could be seen, so the loop only reschedules itself.
            if (notificationsOperational) {
                if (awaitingHeartbeat && now - lastHeartbeatAt >= HEARTBEAT_TIMEOUT_MS) {
                    recoverConnection("Heartbeat Kudit timeout.", GATT_ERROR_COOLDOWN_MS); return
                }
                val queueIdle = synchronized(queue) { queue.isEmpty() }
                if (!awaitingHeartbeat && !writeInProgress && queueIdle && now - lastRxAt >= HEARTBEAT_IDLE_MS) {
                    awaitingHeartbeat = true; lastHeartbeatAt = now
                    enqueueInternal(KuditLink.ping(), front = true)
                }
            }
            handler.postDelayed(this, HEARTBEAT_CHECK_MS)
        }
    }

    /**
     * A false return means the stack refused to start discovery, and the session is rebuilt.
     */
    private fun discoverServices(activeGatt: BluetoothGatt) {
        if (activeGatt != gatt || phase != Phase.DISCOVERING) return
        listener.onLog("Mencari service KuditLink…")
        if (!activeGatt.discoverServices()) recoverConnection("Service discovery tidak dapat dimulai.", GATT_ERROR_COOLDOWN_MS)
    }

    /**
     * Every way of failing to subscribe falls back to a write-only connection instead of an error.
     * Only a started CCCD write waits, for onDescriptorWrite or the descriptor timeout.
     */
    private fun subscribeToTx(activeGatt: BluetoothGatt) {
        val characteristic = txCharacteristic
        if (characteristic == null) {
            notificationsOperational = false
            listener.onLog("TX notify tidak ditemukan; koneksi write-only digunakan.")
            completeConnection(activeGatt)
            return
        }
        phase = Phase.SUBSCRIBING
        notificationsOperational = false
        if (!activeGatt.setCharacteristicNotification(characteristic, true)) {
            listener.onLog("Notify TX tidak dapat diaktifkan; mode write-only.")
            completeConnection(activeGatt)
            return
        }
        val descriptor = characteristic.getDescriptor(CCCD_UUID)
        if (descriptor == null) {
            listener.onLog("CCCD tidak ada; mode write-only.")
            completeConnection(activeGatt)
            return
        }
        // On API 33 and above, writeDescriptor returns a status code. Earlier versions take the
        // value on the descriptor and return a boolean.
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            activeGatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS
        else {
            @Suppress("DEPRECATION")
            run { descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; activeGatt.writeDescriptor(descriptor) }
        }
        if (!started) {
            listener.onLog("CCCD busy; melanjutkan write-only.")
            completeConnection(activeGatt)
            return
        }
        handler.removeCallbacks(descriptorTimeoutRunnable)
        handler.postDelayed(descriptorTimeoutRunnable, DESCRIPTOR_TIMEOUT_MS)
    }

    /**
     * The guards make completion happen once per gatt, even if the descriptor callback and its
     * timeout both fire. A session without an RX characteristic is never marked READY.
     */
    private fun completeConnection(activeGatt: BluetoothGatt) {
        if (activeGatt != gatt || phase == Phase.READY || rxCharacteristic == null) return
        handler.removeCallbacks(connectionTimeoutRunnable)
        handler.removeCallbacks(descriptorTimeoutRunnable)
        phase = Phase.READY
        // The address is stored only after a successful connection, so the next non-fresh session
        // can match this device by address.
        preferredAddress = activeGatt.device.address
        prefs.edit().putString(KEY_LAST_ADDRESS, activeGatt.device.address).apply()
        connectedAt = SystemClock.elapsedRealtime(); lastRxAt = connectedAt; awaitingHeartbeat = false
        reconnectAttempts = 0
        val deviceName = runCatching { activeGatt.device.name }.getOrNull() ?: "Si Kudit"
        listener.onConnected(deviceName)
        listener.onLog("BLE READY dengan chunk universal ${UNIVERSAL_CHUNK_SIZE} byte.")
        // Requests high connection priority for HIGH_PRIORITY_WINDOW_MS, then lowers it to
        // balanced if the same gatt is still READY.
        runCatching { activeGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) }
        // Put at the front, so hello is the first write of the session.
        enqueueInternal(KuditLink.hello(), front = true)
        scheduleHeartbeat()
        handler.postDelayed({
            if (activeGatt == gatt && phase == Phase.READY) {
                runCatching { activeGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED) }
            }
        }, HIGH_PRIORITY_WINDOW_MS)
    }

    /**
     * GATT callbacks arrive on a binder thread and are reposted to the handler.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(activeGatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post { handleConnectionState(activeGatt, status, newState) }
        }
        override fun onMtuChanged(activeGatt: BluetoothGatt, mtu: Int, status: Int) {
            handler.post {
                if (activeGatt != gatt) return@post
                // A failed MTU exchange resets the recorded value to DEFAULT_MTU.
                negotiatedMtu = if (status == BluetoothGatt.GATT_SUCCESS) mtu else DEFAULT_MTU
                listener.onLog("MTU stack=$negotiatedMtu; TX tetap chunk $UNIVERSAL_CHUNK_SIZE byte.")
            }
        }
        override fun onServicesDiscovered(activeGatt: BluetoothGatt, status: Int) {
            handler.post {
                if (activeGatt != gatt) return@post
                if (status != BluetoothGatt.GATT_SUCCESS) { recoverConnection("Service discovery gagal: ${status.gattLabel()}", GATT_ERROR_COOLDOWN_MS); return@post }
                val service = activeGatt.getService(serviceUuid)
                rxCharacteristic = service?.getCharacteristic(rxUuid)
                txCharacteristic = service?.getCharacteristic(txUuid)
                // Without RX nothing can be written. The stored address is dropped so the next
                // scan will not pick this device by address alone.
                if (rxCharacteristic == null) {
                    prefs.edit().remove(KEY_LAST_ADDRESS).apply()
                    preferredAddress = null
                    recoverConnection("Service/RX KuditLink tidak ditemukan; alamat lama dibuang.", GATT_ERROR_COOLDOWN_MS)
                    return@post
                }
                listener.onLog("Service KuditLink ditemukan.")
                subscribeToTx(activeGatt)
            }
        }
        override fun onDescriptorWrite(activeGatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post {
                if (activeGatt != gatt || descriptor.uuid != CCCD_UUID) return@post
                handler.removeCallbacks(descriptorTimeoutRunnable)
                // The status decides only whether notifications are considered working. The
                // connection completes either way.
                notificationsOperational = status == BluetoothGatt.GATT_SUCCESS
                listener.onLog("Notify TX ${if (notificationsOperational) "aktif" else "gagal"}: ${status.gattLabel()}")
                completeConnection(activeGatt)
            }
        }
        override fun onCharacteristicWrite(activeGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            handler.post {
                // Only write results on RX feed the queue. Callbacks for other characteristics are
                // ignored.
                if (activeGatt == gatt && characteristic.uuid == rxUuid) handleWriteResult(status)
            }
        }
        override fun onCharacteristicChanged(activeGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            handler.post {
                if (activeGatt != gatt || characteristic.uuid != txUuid) return@post
                // Any TX notification counts as life, so it clears a pending heartbeat even if it
                // is not a ping reply.
                lastRxAt = SystemClock.elapsedRealtime(); awaitingHeartbeat = false
                listener.onMessage(value.toString(StandardCharsets.UTF_8).trim())
            }
        }
        // Older Android versions deliver the value on the characteristic. It is forwarded to the
        // three-argument overload, with an empty array if the value is null.
        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicChanged(activeGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            onCharacteristicChanged(activeGatt, characteristic, characteristic.value ?: ByteArray(0))
        }
    }

    /**
     * Blank payloads are dropped. Cap example: with 32 queued and the head sending, the head is
     * set aside (31), one waiting entry is dropped (30, since 30 + 1 < 32 stops the loop), the new
     * request is added (31), and the head is restored (32). front = true places the request behind
     * any in-progress head.
     */
    private fun enqueueInternal(payload: String, front: Boolean) {
        val clean = payload.trim(); if (clean.isBlank()) return
        synchronized(queue) {
            // A head that has begun to go out is set aside, so it is neither coalesced nor
            // discarded, and goes back to the front to be finished first.
            val sending = queue.peekFirst()?.takeIf { writeInProgress || it.offset > 0 }?.also { queue.pollFirst() }
            coalesceRealtimeFrame(clean)
            // At MAX_QUEUE_SIZE (32) the waiting entries at the front are discarded to make room.
            while (queue.size + (if (sending != null) 1 else 0) >= MAX_QUEUE_SIZE) queue.pollFirst()
            val request = BleWriteRequest(clean)
            if (front) queue.addFirst(request) else queue.addLast(request)
            sending?.let(queue::addFirst)
        }
        // Starts writing right away if nothing is in flight and the link is READY. Otherwise the
        // request waits.
        processQueue()
    }

    /**
     * Only the newest NAV, TEMP or WEATHER frame is kept. Example: queue [CMD=NAV a, CMD=TEMP b]
     * plus new CMD=NAV c gives [CMD=TEMP b, CMD=NAV c]. A head already being sent was removed
     * before this runs, so it is never dropped.
     */
    private fun coalesceRealtimeFrame(payload: String) {
        val marker = when {
            payload.startsWith("CMD=NAV") -> "CMD=NAV"
            payload.startsWith("CMD=TEMP") -> "CMD=TEMP"
            payload.startsWith("CMD=WEATHER") -> "CMD=WEATHER"
            else -> return
        }
        val iterator = queue.iterator()
        while (iterator.hasNext()) if (iterator.next().payload.startsWith(marker)) iterator.remove()
    }

    /**
     * Writes the next chunk of the head request with write-with-response. A 45-byte payload goes
     * out as bytes 0–20, 20–40 and 40–45, each started only after the previous callback.
     */
    private fun processQueue() {
        if (phase != Phase.READY || writeInProgress) return
        val activeGatt = gatt ?: return
        val characteristic = rxCharacteristic ?: return
        val request = synchronized(queue) { queue.peekFirst() } ?: return
        // A head with nothing left to send is removed, and the next request is tried at once.
        if (request.isComplete) { synchronized(queue) { queue.pollFirst() }; processQueue(); return }
        val end = minOf(request.offset + UNIVERSAL_CHUNK_SIZE, request.bytes.size)
        val chunk = request.bytes.copyOfRange(request.offset, end)
        pendingChunkLength = chunk.size; writeInProgress = true
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            activeGatt.writeCharacteristic(characteristic, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
        else {
            @Suppress("DEPRECATION")
            run { characteristic.value = chunk; characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT; activeGatt.writeCharacteristic(characteristic) }
        }
        // If the stack refuses to start the write, it is retried after WRITE_RETRY_MS. The fourth
        // consecutive refusal (count > MAX_WRITE_START_FAILURES = 3) rebuilds the connection.
        if (!started) {
            writeInProgress = false; pendingChunkLength = 0; writeStartFailures += 1
            if (writeStartFailures > MAX_WRITE_START_FAILURES) recoverConnection("GATT write terus-menerus busy.", GATT_ERROR_COOLDOWN_MS)
            else handler.postDelayed({ processQueue() }, WRITE_RETRY_MS)
            return
        }
        writeStartFailures = 0
        handler.removeCallbacks(writeTimeoutRunnable)
        handler.postDelayed(writeTimeoutRunnable, WRITE_TIMEOUT_MS)
    }

    /**
     * Counts consecutive refused write starts. It is reset by a started write and by
     * clearWriteState.
     */
    private var writeStartFailures = 0

    /**
     * The offset advances only on success, so a failed chunk is resent from the same offset.
     * Chunks of one payload are spaced by WRITE_GAP_MS, and the payload is logged once its last
     * chunk is confirmed.
     */
    private fun handleWriteResult(status: Int) {
        if (!writeInProgress) return
        handler.removeCallbacks(writeTimeoutRunnable)
        val head = synchronized(queue) { queue.peekFirst() }
        writeInProgress = false
        // The queue can be empty if it was cleared while the write was in flight. Then the result
        // is discarded.
        if (head == null) { pendingChunkLength = 0; return }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            head.offset += pendingChunkLength; head.retryCount = 0; pendingChunkLength = 0
            if (head.isComplete) { synchronized(queue) { queue.pollFirst() }; listener.onLog("TX OK ${head.payload}") }
            handler.postDelayed({ processQueue() }, WRITE_GAP_MS)
            return
        }
        pendingChunkLength = 0; head.retryCount += 1
        if (head.retryCount <= MAX_WRITE_RETRIES) {
            listener.onLog("TX retry ${head.retryCount}: ${status.gattLabel()}")
            handler.postDelayed({ processQueue() }, WRITE_RETRY_MS)
        } else recoverConnection("TX gagal: ${status.gattLabel()}", GATT_ERROR_COOLDOWN_MS)
    }

    private fun handleConnectionState(activeGatt: BluetoothGatt, status: Int, newState: Int) {
        // A callback from a replaced client only closes that client and leaves the current session
        // untouched.
        if (activeGatt != gatt) { closeGatt(activeGatt); return }
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                // Discovery and subscription get a fresh CONNECTION_TIMEOUT_MS to reach READY.
                handler.removeCallbacks(connectionTimeoutRunnable)
                handler.postDelayed(connectionTimeoutRunnable, CONNECTION_TIMEOUT_MS)
                phase = Phase.DISCOVERING; connectedAt = SystemClock.elapsedRealtime()
                listener.onLog("GATT connected: ${status.gattLabel()}; menunggu stack stabil.")
                handler.removeCallbacks(discoveryRunnable)
                handler.postDelayed(discoveryRunnable, SERVICE_DISCOVERY_DELAY_MS)
            }
            // Both the user-initiated case and the unexpected case tear the session down the same
            // way. Only the unexpected one schedules a rescan, with a cooldown based on the
            // status.
            BluetoothProfile.STATE_DISCONNECTED -> {
                val expected = manualDisconnect
                cancelConnectionCallbacks(); clearWriteState()
                closeGatt(detachGatt()); phase = Phase.IDLE
                listener.onDisconnected(if (expected) "Diputuskan pengguna" else "GATT terputus: ${status.gattLabel()}")
                if (!expected) scheduleReconnectScan(status.cooldownForStatus())
            }
        }
    }

    /**
     * Common teardown for every failure: all queued payloads, including a partially sent one, are
     * lost.
     */
    private fun recoverConnection(reason: String, minimumCooldownMs: Long) {
        cancelConnectionCallbacks(); clearWriteState()
        closeGatt(detachGatt()); phase = Phase.IDLE
        listener.onDisconnected(reason); scheduleReconnectScan(minimumCooldownMs)
    }

    /**
     * Clears the current reference before the old client is closed, so any late callback from it
     * fails the identity checks.
     */
    private fun detachGatt(): BluetoothGatt? {
        val old = gatt
        gatt = null; rxCharacteristic = null; txCharacteristic = null
        notificationsOperational = false; awaitingHeartbeat = false; connectedAt = 0L
        negotiatedMtu = DEFAULT_MTU
        return old
    }

    /**
     * Disconnects, then closes. Exceptions from either call are swallowed.
     */
    private fun closeGatt(target: BluetoothGatt?) {
        target ?: return
        runCatching { target.disconnect() }
        runCatching { target.close() }
    }

    private fun clearWriteState() {
        synchronized(queue) { queue.clear() }
        writeInProgress = false; pendingChunkLength = 0; writeStartFailures = 0
    }

    /**
     * Leaves the reconnect, scan-timeout and scanner-recovery timers alone. cancelAllCallbacks
     * adds those.
     */
    private fun cancelConnectionCallbacks() {
        handler.removeCallbacks(connectionTimeoutRunnable)
        handler.removeCallbacks(discoveryRunnable)
        handler.removeCallbacks(descriptorTimeoutRunnable)
        handler.removeCallbacks(writeTimeoutRunnable)
        handler.removeCallbacks(heartbeatRunnable)
    }

    private fun cancelAllCallbacks() {
        cancelReconnect()
        cancelConnectionCallbacks()
        handler.removeCallbacks(scanTimeoutRunnable)
        handler.removeCallbacks(scannerRecoveryRunnable)
    }

    /**
     * The delay is the larger of the backoff step and the minimum. Example: attempt 0 with a 5 s
     * minimum waits max(2 s, 5 s) = 5 s; attempt 6 or later uses the last step, 45 s.
     * reconnectAttempts resets on READY, on a cold session and on disconnect.
     */
    private fun scheduleReconnectScan(minimumCooldownMs: Long = 0L) {
        if (manualDisconnect || phase == Phase.SHUTDOWN) return
        cancelReconnect()
        val delay = max(RECONNECT_DELAYS[reconnectAttempts.coerceAtMost(RECONNECT_DELAYS.lastIndex)], minimumCooldownMs)
        reconnectAttempts += 1
        listener.onLog("Reconnect BLE #$reconnectAttempts dalam ${delay / 1000.0}s.")
        // The runnable clears its own reference first, so isBusy stops reporting it, and it scans
        // only if still IDLE.
        reconnectRunnable = Runnable {
            reconnectRunnable = null
            if (!manualDisconnect && phase == Phase.IDLE) {
                startScanInternal()
            }
        }.also { handler.postDelayed(it, delay) }
    }

    private fun cancelReconnect() {
        reconnectRunnable?.let(handler::removeCallbacks); reconnectRunnable = null
    }

    private fun scheduleHeartbeat() {
        handler.removeCallbacks(heartbeatRunnable)
        handler.postDelayed(heartbeatRunnable, HEARTBEAT_CHECK_MS)
    }

    /**
     * When the scan times out, the counts of seen and matching results are reported, and a rescan
     * is scheduled with the plain backoff and no minimum.
     */
    private val scanTimeoutRunnable = Runnable {
        if (phase != Phase.SCANNING) return@Runnable
        stopScanInternal()
        listener.onDisconnected("Si Kudit belum ditemukan. Perangkat terlihat=$scanResultCount, kandidat=$matchingResultCount.")
        scheduleReconnectScan()
    }

    /**
     * Restarts scanning after a scan failure without advancing the reconnect backoff.
     */
    private val scannerRecoveryRunnable = Runnable {
        if (!manualDisconnect && phase == Phase.IDLE) startScanInternal()
    }

    /**
     * On API 31 and above, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT are required. Earlier
     * versions need fine location for BLE scanning.
     */
    private fun hasBlePermissions(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ActivityCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        }
        return ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Maps GATT status codes to log labels. Unknown codes show as STATUS(n).
     */
    private fun Int.gattLabel(): String = when (this) {
        BluetoothGatt.GATT_SUCCESS -> "SUCCESS(0)"
        8 -> "TIMEOUT(8)"
        19 -> "PEER_TERMINATED(19)"
        22 -> "LOCAL_TERMINATED(22)"
        62 -> "CONNECTION_FAILED(62)"
        133 -> "GENERIC_ERROR(133)"
        else -> "STATUS($this)"
    }

    /**
     * The labelled error statuses get the longer GATT_ERROR_COOLDOWN_MS (5 s) as a minimum. Any
     * other status, including success, gets GATT_COOLDOWN_MS (2 s).
     */
    private fun Int.cooldownForStatus(): Long {
        return if (this == 8 || this == 19 || this == 22 || this == 62 || this == 133) GATT_ERROR_COOLDOWN_MS else GATT_COOLDOWN_MS
    }

    /**
     * The normal path runs RESETTING, IDLE, SCANNING, CONNECTING, DISCOVERING, SUBSCRIBING, READY.
     * Every failure returns to IDLE, and SHUTDOWN blocks automatic restarts.
     */
    private enum class Phase { IDLE, RESETTING, SCANNING, CONNECTING, DISCOVERING, SUBSCRIBING, READY, SHUTDOWN }

    companion object {
        private const val PREFS = "kudit_ble"
        private const val KEY_APP_VERSION = "app_version_code"
        private const val KEY_LAST_ADDRESS = "last_address"
        /**
         * 20 bytes fits a single write at the default ATT MTU of 23, since an ATT write uses 3
         * bytes of header.
         */
        private const val UNIVERSAL_CHUNK_SIZE = 20
        private const val DEFAULT_MTU = 23
        private const val MAX_WRITE_RETRIES = 2
        private const val MAX_WRITE_START_FAILURES = 3
        private const val MAX_QUEUE_SIZE = 32
        private const val SCAN_TIMEOUT_MS = 15_000L
        private const val SCAN_TO_GATT_GAP_MS = 350L
        private const val CONNECTION_TIMEOUT_MS = 22_000L
        private const val SERVICE_DISCOVERY_DELAY_MS = 700L
        private const val DESCRIPTOR_TIMEOUT_MS = 3_000L
        private const val WRITE_TIMEOUT_MS = 5_000L
        private const val WRITE_GAP_MS = 90L
        private const val WRITE_RETRY_MS = 450L
        private const val GATT_COOLDOWN_MS = 2_000L
        private const val GATT_ERROR_COOLDOWN_MS = 5_000L
        private const val SCANNER_ERROR_COOLDOWN_MS = 3_000L
        private const val REGISTRATION_RECOVERY_MS = 6_000L
        private const val COLD_RESET_DELAY_MS = 1_800L
        private const val HEARTBEAT_CHECK_MS = 12_000L
        private const val HEARTBEAT_IDLE_MS = 45_000L
        private const val HEARTBEAT_TIMEOUT_MS = 15_000L
        private const val HIGH_PRIORITY_WINDOW_MS = 10_000L
        /**
         * Indexed by reconnectAttempts. Once attempts pass the last index, the final 45 s step
         * repeats.
         */
        private val RECONNECT_DELAYS = longArrayOf(2_000L, 4_000L, 7_000L, 12_000L, 20_000L, 45_000L)
        /**
         * The Client Characteristic Configuration descriptor that subscribeToTx writes
         * ENABLE_NOTIFICATION_VALUE to.
         */
        private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}

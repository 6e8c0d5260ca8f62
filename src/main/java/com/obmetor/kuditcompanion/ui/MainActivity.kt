/*
 * The home screen and the settings panel live in one activity, switched by toggling visibility
 * from the bottom navigation. Buttons start KuditConnectionService with actions. A single receiver
 * turns the service's LINK_EVENT broadcasts and the navigation bridge's diagnostics into status
 * text, the log and card subtitles. Weather and calendar refreshes cache their data through
 * KuditSyncCache before sending frames, so the service can resend them after a reconnect. User
 * edits go through changeUsers, which shows refusals and then redraws the list.
 */
package com.obmetor.kuditcompanion.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.obmetor.kuditcompanion.R
import com.obmetor.kuditcompanion.alarm.AlarmRepository
import com.obmetor.kuditcompanion.alarm.AlarmScheduler
import com.obmetor.kuditcompanion.calendar.DeviceCalendarRepository
import com.obmetor.kuditcompanion.databinding.ActivityMainBinding
import com.obmetor.kuditcompanion.databinding.ItemUserBinding
import com.obmetor.kuditcompanion.navigation.MapsNotificationListener
import com.obmetor.kuditcompanion.notes.NoteRepository
import com.obmetor.kuditcompanion.protocol.KuditLink
import com.obmetor.kuditcompanion.service.KuditConnectionService
import com.obmetor.kuditcompanion.service.KuditSyncCache
import com.obmetor.kuditcompanion.user.UserRepository
import com.obmetor.kuditcompanion.weather.OpenMeteoWeatherRepository
import com.obmetor.kuditcompanion.weather.model.WeatherSnapshot
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Home (the link, the feature cards and the log) and the Settings panel with its users.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var users: UserRepository
    private lateinit var weather: OpenMeteoWeatherRepository
    /**
     * Holds the timestamped log lines, trimmed to MAX_LOG_LINES.
     */
    private val logLines = ArrayDeque<String>()

    /**
     * Handles two actions: LINK_EVENT is sorted by its event extra, and diagnostics are recognised
     * by the intent action.
     */
    private val linkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val text = intent.getStringExtra(KuditConnectionService.EXTRA_TEXT).orEmpty()
            when (intent.getStringExtra(KuditConnectionService.EXTRA_EVENT)) {
                KuditConnectionService.EVENT_SCANNING -> showLink(text, "Scan", connected = false)
                KuditConnectionService.EVENT_DEVICE -> {
                    binding.deviceText.text = text
                    // A missing RSSI shows as 0 dBm.
                    binding.rssiText.text = "${intent.getIntExtra(KuditConnectionService.EXTRA_RSSI, 0)} dBm"
                }
                KuditConnectionService.EVENT_CONNECTED -> showLink("Terhubung ke $text", "READY", connected = true)
                // The disconnect reason is both shown as the status and added to the log.
                KuditConnectionService.EVENT_DISCONNECTED -> {
                    showLink(text, "-", connected = false)
                    log(text)
                }
                KuditConnectionService.EVENT_SYNC -> binding.lastSyncText.text = "Sinkron terakhir ${LocalTime.now().format(CLOCK)}"
                KuditConnectionService.EVENT_LOG -> log(text)
                KuditConnectionService.EVENT_ERROR -> {
                    binding.statusText.text = text
                    log(text)
                }
            }
            // Checked separately from the event switch. It also redraws the cards, because the
            // bridge state held in preferences may have changed.
            if (intent.action == MapsNotificationListener.ACTION_BRIDGE_DIAGNOSTIC) {
                log(intent.getStringExtra(MapsNotificationListener.EXTRA_DIAGNOSTIC).orEmpty())
                renderFeatures()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        users = UserRepository(this)
        weather = OpenMeteoWeatherRepository(this)

        binding.bottomNavigation.setOnItemSelectedListener { item ->
            val settings = item.itemId == R.id.navSettings
            binding.homeRefresh.visibility = if (settings) View.GONE else View.VISIBLE
            binding.settingsContent.root.visibility = if (settings) View.VISIBLE else View.GONE
            true
        }
        binding.logToggle.setOnClickListener {
            val show = binding.logText.visibility != View.VISIBLE
            binding.logText.visibility = if (show) View.VISIBLE else View.GONE
            binding.logToggle.text = if (show) "Sembunyikan log" else "Tampilkan log"
        }
        binding.connectButton.setOnClickListener { KuditConnectionService.start(this, KuditConnectionService.ACTION_CONNECT) }
        binding.disconnectButton.setOnClickListener { KuditConnectionService.start(this, KuditConnectionService.ACTION_DISCONNECT) }
        binding.syncButton.setOnClickListener { KuditConnectionService.start(this, KuditConnectionService.ACTION_SYNC_TIME) }
        binding.weatherCard.setOnClickListener { refreshWeather() }
        binding.calendarCard.setOnClickListener { refreshCalendar() }
        binding.notesCard.setOnClickListener { startActivity(Intent(this, NotesActivity::class.java)) }
        binding.alarmCard.setOnClickListener { startActivity(Intent(this, AlarmsActivity::class.java)) }
        binding.navigationCard.setOnClickListener { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
        binding.homeRefresh.setOnRefreshListener {
            refreshWeather()
            refreshCalendar()
            // The weather result arrives later through a callback, so the spinner is cleared at
            // once rather than when the data arrives.
            binding.homeRefresh.isRefreshing = false
        }
        binding.settingsContent.addUserButton.setOnClickListener {
            showForm(getString(R.string.add_user), listOf("Nama" to "")) { values, _ -> changeUsers { users.add(values[0]) } }
        }

        // Placeholders shown until link events fill them in.
        listOf(binding.deviceText, binding.rssiText, binding.connectionMetric, binding.batteryText, binding.lastSyncText).forEach { it.text = "-" }
        showLink("Belum terhubung", "-", connected = false)
        renderUsers()
        val filter = IntentFilter(KuditConnectionService.ACTION_LINK_EVENT).apply { addAction(MapsNotificationListener.ACTION_BRIDGE_DIAGNOSTIC) }
        // Registered from onCreate to onDestroy, so events keep arriving while the activity is
        // paused.
        registerPackageReceiver(linkReceiver, filter)
        requestMissingPermissions()
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on resume because notes and alarms may have changed in the screens opened from
        // the cards.
        renderFeatures()
    }

    override fun onDestroy() {
        unregisterReceiver(linkReceiver)
        // Closed together with the activity that created it.
        weather.close()
        super.onDestroy()
    }

    private fun showLink(status: String, metric: String, connected: Boolean) {
        binding.statusText.text = status
        binding.connectionMetric.text = metric
        binding.connectButton.isEnabled = !connected
        // Disconnect stays enabled while unconnected if the keep flag is set. For example, after
        // CONNECT, while scanning, connected is false but the flag is true, so the user can still
        // stop auto-connect.
        binding.disconnectButton.isEnabled = connected || getSharedPreferences(KuditConnectionService.STATE_PREFS, MODE_PRIVATE)
            .getBoolean(KuditConnectionService.KEY_KEEP_CONNECTED, false)
    }

    private fun log(line: String) {
        logLines.addLast("${LocalTime.now().format(CLOCK)} $line")
        // When the 201st line arrives, the oldest line is dropped.
        while (logLines.size > MAX_LOG_LINES) logLines.removeFirst()
        binding.logText.text = logLines.joinToString("\n")
    }

    private fun refreshWeather() {
        weather.refresh(object : OpenMeteoWeatherRepository.Callback {
            override fun onSuccess(snapshot: WeatherSnapshot) {
                // The snapshot is cached before it is sent, so the service can queue the same
                // weather again on its next connection.
                KuditSyncCache(this@MainActivity).saveWeather(snapshot)
                val frames = KuditLink.weatherFrames(snapshot)
                KuditConnectionService.send(this@MainActivity, frames)
                log("Cuaca dikirim: ${frames.joinToString(" | ")}")
            }

            override fun onError(message: String) {
                log(message)
                showMessage(message)
            }
        })
    }

    private fun refreshCalendar() {
        // Any exception from loading becomes a log line and a toast instead of a crash.
        runCatching { DeviceCalendarRepository(this).loadUpcoming() }
            .onSuccess { events ->
                KuditSyncCache(this).saveCalendar(events)
                KuditConnectionService.send(this, KuditLink.calendarFrames(events))
                log("Kalender dikirim: ${events.size} agenda")
            }
            .onFailure { error ->
                log(error.message.orEmpty())
                showMessage(error.message)
            }
    }

    private fun renderFeatures() {
        binding.noteFeatureSubtitle.text = "${NoteRepository(this).notes().size} catatan"
        // Picks the soonest next trigger among enabled alarms. Alarms with no trigger left drop
        // out. At 22:00, a daily 07:00 alarm and a one-time alarm set for 06:00 tomorrow give
        // 07:00 and 06:00 tomorrow, so the one-time alarm is shown.
        val next = AlarmRepository(this).alarms()
            .filter { it.enabled }
            .mapNotNull { alarm -> AlarmScheduler.nextTrigger(alarm)?.let { alarm to it } }
            .minByOrNull { it.second }
        binding.alarmFeatureSubtitle.text = next?.let { (alarm, _) -> "Berikutnya ${alarm.timeText()} ${alarm.label}" } ?: "Tidak ada alarm aktif"
        val bridge = getSharedPreferences(MapsNotificationListener.PREFS_NAME, MODE_PRIVATE)
        val state = if (bridge.getBoolean(MapsNotificationListener.KEY_LISTENER_CONNECTED, false)) "Bridge terhubung" else "Bridge belum aktif"
        // The bridge's last event, when present, is appended after " · ".
        binding.navigationFeatureSubtitle.text = listOfNotNull(state, bridge.getString(MapsNotificationListener.KEY_LAST_EVENT, null)).joinToString(" · ")
    }

    private fun renderUsers() {
        val settings = binding.settingsContent
        val all = users.users()
        val active = users.activeUser()
        settings.activeUserNameText.text = "User aktif: ${active.name}"
        settings.userCountText.text = "${all.size} user"
        settings.usersContainer.removeAllViews()
        all.forEach { user ->
            val item = ItemUserBinding.inflate(layoutInflater, settings.usersContainer, true)
            item.userNameText.text = user.name
            item.userActiveBadge.visibility = if (user.id == active.id) View.VISIBLE else View.GONE
            // The active user cannot be activated again, and it carries the badge instead.
            item.activateUserButton.isEnabled = user.id != active.id
            item.editUserButton.setOnClickListener {
                showForm(getString(R.string.edit_user), listOf("Nama" to user.name)) { values, _ -> changeUsers { users.update(user.id, values[0]) } }
            }
            item.activateUserButton.setOnClickListener { changeUsers { users.activate(user.id) } }
            item.deleteUserButton.setOnClickListener { changeUsers { users.delete(user.id) } }
        }
    }

    /**
     * A refusal from UserRepository shows as a message and leaves the users as they were.
     */
    private fun changeUsers(change: () -> Unit) {
        // The list is redrawn whether or not the change succeeded.
        runCatching(change).onFailure { showMessage(it.message) }
        renderUsers()
    }

    private fun requestMissingPermissions() {
        // The Bluetooth scan and connect permissions exist only from Android 12, and notification
        // permission only from 13. The filter keeps only permissions not yet granted, so nothing
        // is asked when all are held.
        val wanted = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_SCAN)
                add(Manifest.permission.BLUETOOTH_CONNECT)
            }
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            add(Manifest.permission.READ_CALENDAR)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (wanted.isNotEmpty()) ActivityCompat.requestPermissions(this, wanted.toTypedArray(), REQUEST_PERMISSIONS)
    }

    companion object {
        private const val REQUEST_PERMISSIONS = 10
        /**
         * Caps the log length used by log().
         */
        private const val MAX_LOG_LINES = 200
        private val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
    }
}

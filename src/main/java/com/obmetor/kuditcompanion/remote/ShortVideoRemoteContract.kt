/*
 * Turns semicolon-separated key=value telemetry text from the remote into a Telemetry record, then
 * turns a parsed NEXT action report into an ActionOutcome with a success flag, state, sync type
 * and summary. Call parseTelemetry before actionOutcome. Its trimming and uppercasing are what let
 * actionOutcome compare fields against the uppercase constants. The constants give both methods a
 * shared string vocabulary for events, modes, results, states and sync types.
 */
package com.obmetor.kuditcompanion.remote

object ShortVideoRemoteContract {
    const val MODE_AUTO = "AUTO"
    const val MODE_HID = "HID"
    const val MODE_WHEEL = "WHEEL"
    const val MODE_PAGE_DOWN = "PAGE_DOWN"
    const val MODE_ARROW_DOWN = "ARROW_DOWN"
    const val MODE_MEDIA_NEXT = "MEDIA_NEXT"
    /**
     * Used as the control when the CONTROL key is missing or blank.
     */
    const val DEFAULT_CONTROL = "SCROLL"
    const val ACTION_NEXT = "NEXT"
    const val EVENT_SHORT_HID = "SHORT_HID"
    const val EVENT_SHORT_HID_ACTION = "SHORT_HID_ACTION"
    const val EVENT_SHORT_LEGACY = "SHORT"
    const val STATE_READY = "READY"
    const val STATE_DISCONNECTED = "DISCONNECTED"
    const val STATE_DISABLED = "DISABLED"
    const val STATE_PAIR_REQUIRED = "PAIR_REQUIRED"
    const val STATE_BUSY = "BUSY"
    const val STATE_UPDATE_REQUIRED = "UPDATE_REQUIRED"
    const val STATE_UNAVAILABLE = "UNAVAILABLE"
    const val STATE_UNKNOWN = "UNKNOWN"
    const val STATE_CHECKING = "CHECKING"
    const val RESULT_OK = "OK"
    const val RESULT_NOT_CONNECTED = "NOT_CONNECTED"
    const val RESULT_DISABLED = "DISABLED"
    const val RESULT_PAIR_REQUIRED = "PAIR_REQUIRED"
    const val RESULT_BUSY = "BUSY"
    const val RESULT_UNAVAILABLE = "UNAVAILABLE"
    /**
     * Has the same text as EVENT_SHORT_HID.
     */
    const val SYNC_TYPE = "SHORT_HID"
    const val SYNC_TYPE_ERROR = "SHORT_HID_ERROR"
    const val SYNC_TYPE_PERMISSION = "SHORT_HID_PERMISSION"
    const val SYNC_TYPE_UPDATE_REQUIRED = "SHORT_HID_UPDATE_REQUIRED"
    const val READY_SUMMARY = "Remote Shorts/Reels/TikTok siap melalui Kudit HID"
    const val PAIRING_INSTRUCTIONS = "Pasangkan Si Kudit sebagai perangkat Kudit HID di Bluetooth HP. Buka Shorts, Reels, atau TikTok, lalu gunakan menu SHORT VIDEO pada Si Kudit."
    const val CONTROL_SUMMARY = "Mode kompatibilitas dapat dipilih untuk scroll atau tombol video berikutnya"

    /**
     * MODE_HID is not in this list.
     */
    val COMPATIBILITY_MODES = listOf(
        MODE_AUTO,
        MODE_WHEEL,
        MODE_PAGE_DOWN,
        MODE_ARROW_DOWN,
        MODE_MEDIA_NEXT
    )

    /**
     * Each field holds a trimmed, uppercased value. A missing key gives an empty string, except
     * for control, which falls back to DEFAULT_CONTROL, and enabled, which becomes null.
     */
    data class Telemetry(
        val event: String,
        val action: String,
        val mode: String,
        val control: String,
        val result: String,
        val state: String,
        val enabled: Boolean?
    )

    data class ActionOutcome(
        val successful: Boolean,
        val state: String,
        val syncType: String,
        val summary: String
    )

    fun parseTelemetry(message: String): Telemetry? {
        val values = message
            .split(';')
            .mapNotNull { item ->
                val separator = item.indexOf('=')
                // A separator at index 0 means the key is empty, and -1 means there is no '='.
                // Items such as "=X" or "foo" are dropped. When a key repeats, toMap keeps its
                // last value.
                if (separator <= 0) {
                    null
                } else {
                    val key = item.substring(0, separator).trim().uppercase()
                    // The value is everything after the first '=', so any later '=' stays in it.
                    // For example, "event=short_hid_action; a=next; result=ok" gives
                    // EVENT=SHORT_HID_ACTION, A=NEXT and RESULT=OK, with control SCROLL and
                    // enabled null.
                    val value = item.substring(separator + 1).trim().uppercase()
                    key to value
                }
            }
            .toMap()

        val event = values["EVENT"].orEmpty()
        if (event !in setOf(
                EVENT_SHORT_LEGACY,
                EVENT_SHORT_HID,
                EVENT_SHORT_HID_ACTION
            )
        ) {
            // A missing EVENT key becomes an empty string, which matches none of the three events.
            // The message is then rejected.
            return null
        }

        // Only "1" and "0" are read. Any other value, such as "TRUE", gives null.
        val enabled = when (values["ENABLED"]) {
            "1" -> true
            "0" -> false
            else -> null
        }
        return Telemetry(
            event = event,
            action = values["A"].orEmpty(),
            mode = values["MODE"].orEmpty(),
            control = values["CONTROL"].orEmpty().ifBlank { DEFAULT_CONTROL },
            result = values["RESULT"].orEmpty(),
            state = values["STATE"].orEmpty(),
            enabled = enabled
        )
    }

    fun actionOutcome(telemetry: Telemetry): ActionOutcome? {
        // Only SHORT_HID_ACTION events whose action is NEXT produce an outcome. Legacy SHORT and
        // plain SHORT_HID telemetry return null.
        if (
            telemetry.event != EVENT_SHORT_HID_ACTION ||
            telemetry.action != ACTION_NEXT
        ) {
            return null
        }

        return when (telemetry.result) {
            RESULT_OK -> {
                ActionOutcome(
                    successful = true,
                    state = STATE_READY,
                    syncType = SYNC_TYPE,
                    summary = "Kudit HID NEXT berhasil"
                )
            }

            RESULT_NOT_CONNECTED -> {
                ActionOutcome(
                    successful = false,
                    state = STATE_DISCONNECTED,
                    syncType = SYNC_TYPE_ERROR,
                    summary = "Kudit HID belum terhubung"
                )
            }

            RESULT_PAIR_REQUIRED -> {
                ActionOutcome(
                    successful = false,
                    state = STATE_PAIR_REQUIRED,
                    syncType = SYNC_TYPE_PERMISSION,
                    summary = "Pairing Kudit HID perlu diselesaikan"
                )
            }

            // A busy device is still reported with state READY. Only the sync type marks the
            // failure.
            RESULT_BUSY -> {
                ActionOutcome(
                    successful = false,
                    state = STATE_READY,
                    syncType = SYNC_TYPE_ERROR,
                    summary = "Kudit HID masih memproses sentuhan sebelumnya"
                )
            }

            RESULT_DISABLED -> {
                ActionOutcome(
                    successful = false,
                    state = STATE_DISABLED,
                    syncType = SYNC_TYPE_ERROR,
                    summary = "Kudit HID sedang dinonaktifkan"
                )
            }

            else -> {
                // RESULT_UNAVAILABLE has no branch of its own and lands here. So do an empty
                // result and any unrecognised result, all mapping to state UNAVAILABLE.
                ActionOutcome(
                    successful = false,
                    state = STATE_UNAVAILABLE,
                    syncType = SYNC_TYPE_ERROR,
                    summary = "Kudit HID tidak tersedia"
                )
            }
        }
    }
}

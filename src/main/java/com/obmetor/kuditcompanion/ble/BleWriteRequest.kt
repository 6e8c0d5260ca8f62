package com.obmetor.kuditcompanion.ble

import java.nio.charset.StandardCharsets

class BleWriteRequest(
    val payload: String,
    var offset: Int = 0,
    var retryCount: Int = 0
) {
    // Trimmed payload terminated by a newline, as sent over the link
    val bytes: ByteArray = "${payload.trim()}\n".toByteArray(StandardCharsets.UTF_8)
    /**
     * Complete once offset reaches the byte count. Payload " ok " encodes to 3 bytes.
     */
    val isComplete: Boolean get() = offset >= bytes.size
}

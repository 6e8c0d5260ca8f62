/*
 * Immutable alarm value whose updatedAt defaults to the creation time in epoch milliseconds.
 */
package com.obmetor.kuditcompanion.alarm.model

data class KuditAlarm(
    val id: String,
    val label: String,
    val date: String,
    val hour: Int,
    val minute: Int,
    val repeatDaily: Boolean,
    val enabled: Boolean,
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Zero-pads both fields, so hour 7 and minute 5 give 07:05.
     */
    fun timeText(): String = "%02d:%02d".format(hour, minute)
}

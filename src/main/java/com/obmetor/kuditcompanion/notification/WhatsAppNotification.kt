/*
 * Carries one extracted WhatsApp message and builds a pipe-joined key from all five of its fields.
 */
package com.obmetor.kuditcompanion.notification

data class WhatsAppNotification(
    val sender: String,
    val message: String,
    val packageName: String,
    val postedAt: Long,
    val notificationKey: String,
) {
    /**
     * Sender and message are trimmed first, so surrounding whitespace never changes the key.
     */
    fun fingerprint(): String {
        return buildString {
            append(packageName)
            append('|')
            append(notificationKey)
            append('|')
            append(postedAt)
            append('|')
            append(sender.trim())
            append('|')
            append(message.trim())
        }
    }
}

/*
 * Turns a WhatsApp or WhatsApp Business status-bar notification into a WhatsAppNotification, or
 * null when it should be skipped. parse takes text from the newest MessagingStyle message or from
 * fallback extras, drops status texts and generic group summaries, then picks a title from the
 * group title, the sender or the raw title. Text goes through clean and titles also through
 * cleanTitle, with lengths capped at 42 and 120.
 */
package com.obmetor.kuditcompanion.notification

import android.app.Notification
import android.os.Bundle
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat

object WhatsAppNotificationParser {
    const val WHATSAPP_PACKAGE = "com.whatsapp"
    const val WHATSAPP_BUSINESS_PACKAGE = "com.whatsapp.w4b"

    private const val MAX_SENDER_LENGTH = 42
    private const val MAX_MESSAGE_LENGTH = 120

    private val supportedPackages = setOf(WHATSAPP_PACKAGE, WHATSAPP_BUSINESS_PACKAGE)
    /**
     * Matched as substrings of the lowercased text, so any text containing one of these English or
     * Indonesian status phrases is dropped.
     */
    private val ignoredTexts = listOf(
        "checking for new messages",
        "memeriksa pesan baru",
        "you may have new messages",
        "anda mungkin memiliki pesan baru",
        "whatsapp web is currently active",
        "whatsapp web sedang aktif",
        "backup in progress",
        "pencadangan sedang berlangsung",
        "menghubungkan ke whatsapp",
        "connecting to whatsapp",
    )
    /**
     * Whole-string matches, so "3 messages from 2 chats" or a bare "WhatsApp" qualify, while "3
     * new" does not.
     */
    private val genericSummaryPatterns = listOf(
        Regex("^\\d+\\s+(pesan|messages?).*", RegexOption.IGNORE_CASE),
        Regex("^\\d+\\s+(chat|chats?).*", RegexOption.IGNORE_CASE),
        Regex("^whatsapp$", RegexOption.IGNORE_CASE),
    )

    fun isWhatsApp(packageName: String): Boolean = packageName in supportedPackages

    fun parse(sbn: StatusBarNotification): WhatsAppNotification? {
        if (!isWhatsApp(sbn.packageName)) {
            return null
        }

        val notification = sbn.notification
        val extras = notification.extras ?: Bundle.EMPTY
        val messagingStyle =
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)
        // The newest non-blank message by timestamp; null when there is no MessagingStyle or every
        // message text is blank.
        val latestMessage = messagingStyle
            ?.messages
            ?.filter { message -> !message.text.isNullOrBlank() }
            ?.maxByOrNull { message -> message.timestamp }

        // Priority order is that message, the last inbox line, the big text, then the plain text;
        // each is cleaned and the first non-blank one wins.
        val text = listOf(
            latestMessage?.text?.toString(),
            latestTextLine(extras),
            extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString(),
            extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
        )
            .asSequence()
            .filterNotNull()
            .map(::clean)
            .firstOrNull { candidate -> candidate.isNotBlank() }
            .orEmpty()

        if (text.isBlank()) {
            return null
        }

        val textLowercase = text.lowercase()
        if (ignoredTexts.any { ignored -> textLowercase.contains(ignored) }) {
            return null
        }

        val rawTitle = listOf(
            messagingStyle?.conversationTitle?.toString(),
            extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString(),
            extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
        )
            .asSequence()
            .filterNotNull()
            .map(::cleanTitle)
            .firstOrNull { candidate -> candidate.isNotBlank() }
            .orEmpty()

        val latestSender = cleanTitle(senderName(latestMessage))
        val isGroupMessage = messagingStyle?.isGroupConversation == true ||
            extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false)

        // Only summaries without a MessagingStyle message are checked, and only those matching a
        // generic pattern are dropped.
        if ((notification.flags and Notification.FLAG_GROUP_SUMMARY) != 0 && latestMessage == null) {
            val isGenericSummary = genericSummaryPatterns.any { pattern ->
                pattern.matches(text)
            }
            if (isGenericSummary) {
                return null
            }
        }

        // Examples: a group "Family" with sender "Ana" gives "Family", a one-to-one chat from
        // "Bob" gives "Bob", and no sender with the title "2 messages" gives "WhatsApp".
        val title = when {
            isGroupMessage && rawTitle.isNotBlank() -> rawTitle
            latestSender.isNotBlank() -> latestSender
            rawTitle.isBlank() || genericSummaryPatterns.any { pattern -> pattern.matches(rawTitle) } -> {
                "WhatsApp"
            }
            else -> rawTitle
        }.take(MAX_SENDER_LENGTH)

        // Group messages get the sender prepended; a leading "<title>: " is always stripped.
        val prefixedText = when {
            // Examples: a one-to-one text "Bob: hello" with the raw title "Bob" ends as "hello",
            // and the group text "hi" from "Ana" becomes "Ana: hi".
            isGroupMessage && latestSender.isNotBlank() &&
                !text.startsWith("$latestSender:", ignoreCase = true) -> "$latestSender: $text"
            else -> text
        }.removePrefix("$rawTitle: ")
            .let(::clean)
            .take(MAX_MESSAGE_LENGTH)

        if (prefixedText.isBlank()) {
            return null
        }

        // A missing or non-positive message timestamp falls back to the notification's post time.
        val postedAt = latestMessage?.timestamp?.takeIf { timestamp -> timestamp > 0L }
            ?: sbn.postTime

        return WhatsAppNotification(
            sender = title,
            message = prefixedText,
            packageName = sbn.packageName,
            postedAt = postedAt,
            notificationKey = sbn.key.orEmpty(),
        )
    }

    /**
     * Returns the last non-blank cleaned line, or null when the extra is absent or all of its
     * lines are blank.
     */
    private fun latestTextLine(extras: Bundle): String? {
        return extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
            ?.asSequence()
            ?.map { line -> clean(line.toString()) }
            ?.lastOrNull { line -> line.isNotBlank() }
    }

    /**
     * Prefers the Person name, then the message's sender text, and gives an empty string when both
     * are missing.
     */
    private fun senderName(message: NotificationCompat.MessagingStyle.Message?): String {
        if (message == null) {
            return ""
        }
        val personName = message.person?.name?.toString().orEmpty()
        if (personName.isNotBlank()) {
            return personName
        }
        return message.sender?.toString().orEmpty()
    }

    /**
     * Whitespace is normalised before the app-name suffixes, with a middle dot, hyphen or bullet
     * separator, are stripped.
     */
    private fun cleanTitle(title: String): String {
        return clean(title)
            .removeSuffix(" · WhatsApp")
            .removeSuffix(" - WhatsApp")
            .removeSuffix(" • WhatsApp")
            .trim()
    }

    /**
     * Non-breaking spaces are replaced explicitly because \s in JVM regex does not match U+00A0 by
     * default.
     */
    private fun clean(text: String): String {
        return text
            .replace('\n', ' ')
            .replace('\r', ' ')
            .replace('\u00a0', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()
    }
}

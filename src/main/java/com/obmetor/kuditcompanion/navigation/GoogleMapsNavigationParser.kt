/*
 * Turns a Google Maps notification into a NavigationInstruction. It gathers every text value it
 * can find in the notification extras and hands the whole list to NavigationTextParser. The result
 * is kept only when the notification carries a navigation hint, so anything else from Maps yields
 * null.
 */
package com.obmetor.kuditcompanion.navigation

import android.app.Notification
import android.os.Bundle
import com.obmetor.kuditcompanion.navigation.model.NavigationInstruction

/**
 * Utilitas yang mengekstrak instruksi dari notifikasi navigasi Google Maps.
 */
object GoogleMapsNavigationParser {
    const val GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps"

    fun parse(
        packageName: String,
        notification: Notification,
    ): NavigationInstruction? {
        if (packageName != GOOGLE_MAPS_PACKAGE) return null

        val extras = notification.extras
        val candidates = collectText(extras)
        val parsed = NavigationTextParser.parse(candidates, source = "NOTIFICATION") ?: return null
        // Parsing runs before this check. A Maps text that parses as a direction is still
        // discarded unless the category is navigation or the ongoing-event flag is set.
        val hasNavigationHint = notification.category == Notification.CATEGORY_NAVIGATION ||
            notification.flags and Notification.FLAG_ONGOING_EVENT != 0
        return parsed.takeIf { hasNavigationHint }
    }

    private fun collectText(extras: Bundle): List<String> {
        val values = mutableListOf<String>()
        // Recursive: nested arrays and iterables are flattened into the list. Values of any other
        // type, including null, are skipped.
        fun add(value: Any?) {
            when (value) {
                is CharSequence -> values += value.toString()
                is Array<*> -> value.forEach { add(it) }
                is Iterable<*> -> value.forEach { add(it) }
            }
        }

        add(extras.getCharSequence(Notification.EXTRA_TITLE))
        add(extras.getCharSequence(Notification.EXTRA_TEXT))
        add(extras.getCharSequence(Notification.EXTRA_BIG_TEXT))
        add(extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
        add(extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT))
        add(extras.getCharSequence(Notification.EXTRA_INFO_TEXT))
        add(extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES))

        // After the well-known fields, every key is read again in sorted order, so the candidate
        // order stays stable between notifications. Keys mentioning applicationInfo are excluded.
        // Texts already read above can therefore appear twice in the list.
        extras.keySet()
            .sorted()
            .filterNot { it.contains("applicationInfo", ignoreCase = true) }
            .forEach { key -> add(extras.get(key)) }

        return values
    }
}

/*
 * Holds one calendar entry keyed by event id, with its date and times kept as strings.
 */
package com.obmetor.kuditcompanion.calendar.model

data class CalendarAgenda(
    val eventId: Long,
    val date: String,
    val start: String,
    val end: String,
    val allDay: Boolean,
    val title: String,
    val location: String,
)

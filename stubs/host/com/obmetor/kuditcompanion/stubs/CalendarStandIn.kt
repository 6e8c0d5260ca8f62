// Stand-in for the phone's calendar provider, which Robolectric lacks: it answers
// CalendarContract.Instances queries from the events a run gives it, keeping those that overlap
// the begin/end window in the query's URI, with the projection's columns.
package com.obmetor.kuditcompanion.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import org.robolectric.Robolectric

class CalendarStandIn : ContentProvider() {
    data class Event(val eventId: Long, val title: String, val location: String, val begin: Long, val end: Long, val allDay: Boolean)

    val events = mutableListOf<Event>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        // content://com.android.calendar/instances/when/<begin>/<end>
        val (begin, end) = uri.pathSegments.takeLast(2).map { it.toLong() }
        // Unlike the calendar provider, a null projection yields only EVENT_ID and TITLE, unknown
        // columns come back null, and selection, selectionArgs and sortOrder are ignored, with
        // rows always sorted by begin.
        val columns = projection ?: arrayOf(CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE)
        val cursor = MatrixCursor(columns)
        events.filter { it.begin < end && it.end > begin }.sortedBy { it.begin }.forEach { event ->
            cursor.addRow(columns.map { column ->
                when (column) {
                    CalendarContract.Instances.EVENT_ID -> event.eventId
                    CalendarContract.Instances.TITLE -> event.title
                    CalendarContract.Instances.EVENT_LOCATION -> event.location
                    CalendarContract.Instances.BEGIN -> event.begin
                    CalendarContract.Instances.END -> event.end
                    CalendarContract.Instances.ALL_DAY -> if (event.allDay) 1 else 0
                    else -> null
                }
            })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /** Registers a stand-in under the calendar's authority. */
        fun install(): CalendarStandIn = Robolectric.buildContentProvider(CalendarStandIn::class.java).create(CalendarContract.AUTHORITY).get()
    }
}

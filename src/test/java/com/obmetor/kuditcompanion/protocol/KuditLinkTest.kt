/*
 * Plain JUnit tests of the KuditLink frame builders. They compare exact output strings and show
 * how fields are cleaned: trimmed and uppercased names, separators and newlines replaced, clamped
 * numbers, and limits on note count and duration.
 */
package com.obmetor.kuditcompanion.protocol

import com.obmetor.kuditcompanion.notes.model.KuditNote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.time.LocalDateTime

class KuditLinkTest {
    @Test
    fun frameBuildersGiveTheGadgetsFrames() {
        assertEquals("CMD=SYNC;TIME=2026-12-17T06:05:09", KuditLink.syncTime(LocalDateTime.of(2026, 12, 17, 6, 5, 9)))
        assertEquals("CMD=SHORT_HID;ENABLED=1", KuditLink.shortHidEnabled(true))
        // The mode is trimmed and uppercased before it is checked.
        assertEquals("CMD=SHORT_HID;MODE=PAGE_DOWN", KuditLink.shortHidMode(" page_down "))
        assertEquals("CMD=SHORT_HID;A=STATUS", KuditLink.shortHidStatus())
        assertEquals("CMD=PING", KuditLink.ping())
        assertEquals("CMD=ALARM_STOP", KuditLink.alarmStop())
        // A distance of -5 becomes 0, ';' in the road becomes a space, and directions are
        // uppercased.
        assertEquals(
            "CMD=NAV;STATE=ACTIVE;DIR=SLIGHT_RIGHT;DIST=0;TEXT=Ambil kanan;ROAD=Jl. A B;NEXT=LEFT;NEXTTEXT=Lalu kiri",
            KuditLink.navigation("slight_right", -5, "Ambil kanan", "Jl. A;B", "left", "Lalu kiri"),
        )
    }

    @Test
    fun fieldsAreCleanedAndBounded() {
        assertThrows(IllegalArgumentException::class.java) { KuditLink.shortHidMode("HID") }
        // An emoji-only sender falls back to WhatsApp; curly quotes and the em dash become ASCII,
        // ';' becomes a space, and 20000 is capped at 10000.
        assertEquals(
            "CMD=NOTIFY;APP=WhatsApp;SENDER=WhatsApp;MESSAGE=\"Halo\" - apa kabar;DURATION=10000",
            KuditLink.whatsAppNotification("😀", "“Halo” — apa;kabar", 20_000),
        )
        val notes = (1..9).map { KuditNote("id$it", "Judul\n$it", "isi") }
        val frames = KuditLink.noteFrames(notes)
        assertEquals("CMD=NOTES_BEGIN;COUNT=8", frames.first())
        // Nine notes give only eight note frames, plus begin and end, so 10 frames; the newline in
        // each title becomes a space.
        assertEquals(10, frames.size)
        assertEquals("TITLE=Judul 8", frames[8].split(';')[3])
    }
}

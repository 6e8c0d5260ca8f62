/*
 * Robolectric tests of the notes screen. Each test opens it from a connected Home and drives it
 * through the form dialog and the card buttons. It then checks the summary, the cards and the last
 * note list the stub gadget received. That list begins at its latest NOTES_BEGIN frame. The filter
 * on "CMD=NOTE" also keeps the NOTES_BEGIN and NOTES_END frames, because both start with that
 * text. Refusals are checked through the latest toast and by reading the repository directly.
 */
package com.obmetor.kuditcompanion.notes

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obmetor.kuditcompanion.R
import com.obmetor.kuditcompanion.answerDialog
import com.obmetor.kuditcompanion.open
import com.obmetor.kuditcompanion.databinding.ItemNoteBinding
import com.obmetor.kuditcompanion.startHome
import com.obmetor.kuditcompanion.stubs.AppHost
import com.obmetor.kuditcompanion.stubs.KuditGadget
import com.obmetor.kuditcompanion.ui.NotesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AppHost(app)
    private val gadget = KuditGadget(app)

    private fun openNotes() = startHome(app, host).open(R.id.notesCard, NotesActivity::class.java)

    /** The NOTE frames of the last list the gadget received. */
    private fun lastNoteFrames() = gadget.frames.subList(gadget.frames.indexOfLast { it.startsWith("CMD=NOTES_BEGIN") }, gadget.frames.size)
        .filter { it.startsWith("CMD=NOTE") }

    @Test
    fun notesAddedEditedAndDeletedReachTheListAndTheGadget() {
        val notes = openNotes()
        notes.findViewById<View>(R.id.addNoteButton).performClick()
        answerDialog("Belanja", "Susu, roti")
        notes.findViewById<View>(R.id.addNoteButton).performClick()
        answerDialog("Servis motor", "Sabtu pagi")
        host.settle(3_000)
        // Two notes against the limit of eight.
        assertEquals("2 dari 8 catatan", notes.findViewById<TextView>(R.id.notesSummary).text.toString())
        assertEquals(View.GONE, notes.findViewById<View>(R.id.emptyNotesText).visibility)
        assertEquals("CMD=NOTES_BEGIN;COUNT=2", lastNoteFrames().first())
        // Index 2 sits at position 2, after the begin frame, so note indexes in the frames start
        // at 1.
        assertTrue(lastNoteFrames()[2].startsWith("CMD=NOTE;INDEX=2;") && lastNoteFrames()[2].endsWith(";TITLE=Servis motor;TEXT=Sabtu pagi"))

        // Editing the first card must replace its title on screen and in the first note frame.
        cards(notes)[0].editNoteButton.performClick()
        answerDialog("Belanja mingguan", "Susu, roti, telur")
        host.settle(3_000)
        assertEquals("Belanja mingguan", cards(notes)[0].noteTitleText.text.toString())
        assertTrue(lastNoteFrames()[1].endsWith(";TITLE=Belanja mingguan;TEXT=Susu, roti, telur"))

        // Deleting the second card must leave only the edited note.
        cards(notes)[1].deleteNoteButton.performClick()
        host.settle(3_000)
        assertEquals(listOf("Belanja mingguan"), cards(notes).map { it.noteTitleText.text.toString() })
        // The resent list must hold the begin frame, the one remaining note and the end frame,
        // each with COUNT=1.
        assertEquals(listOf("CMD=NOTES_BEGIN;COUNT=1", lastNoteFrames()[1], "CMD=NOTES_END;COUNT=1"), lastNoteFrames())
    }

    @Test
    fun aBlankTitleAndANinthNoteAreRefused() {
        val notes = openNotes()
        notes.findViewById<View>(R.id.addNoteButton).performClick()
        // A title of only spaces must count as blank and be refused, with nothing stored.
        answerDialog("   ", "Isi tanpa judul")
        assertEquals("Judul catatan wajib diisi.", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Any>(), NoteRepository(app).notes())

        // Fills the repository to MAX_NOTES directly, without using the screen, so the next add
        // through the form is the ninth.
        repeat(NoteRepository.MAX_NOTES) { NoteRepository(app).add("Catatan $it", "") }
        notes.findViewById<View>(R.id.addNoteButton).performClick()
        answerDialog("Kesembilan", "")
        assertEquals("Maksimal 8 catatan.", ShadowToast.getTextOfLatestToast())
        assertEquals(NoteRepository.MAX_NOTES, NoteRepository(app).notes().size)
    }

    private fun cards(notes: NotesActivity) = notes.findViewById<LinearLayout>(R.id.notesContainer).let { container ->
        (0 until container.childCount).map { ItemNoteBinding.bind(container.getChildAt(it)) }
    }
}

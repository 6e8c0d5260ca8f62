/*
 * Shows the stored notes as one card each and lets the user add, edit and delete them. onCreate
 * wires the toolbar and add button, creates the repository and draws once. edit opens showForm
 * with a title and two fields prefilled from the note, or blank for a new one. Its two values go
 * to change, which runs the repository call, sends the whole list on success or shows the error on
 * failure, and always redraws. render rebuilds every card from repository.notes(), so the screen
 * keeps no copy of the list.
 */
package com.obmetor.kuditcompanion.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.obmetor.kuditcompanion.databinding.ActivityNotesBinding
import com.obmetor.kuditcompanion.databinding.ItemNoteBinding
import com.obmetor.kuditcompanion.notes.NoteRepository
import com.obmetor.kuditcompanion.notes.model.KuditNote
import com.obmetor.kuditcompanion.protocol.KuditLink
import com.obmetor.kuditcompanion.service.KuditConnectionService
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The notes, one card each; every change goes to the gadget as NOTE frames.
 */
class NotesActivity : AppCompatActivity() {
    /**
     * Set in onCreate before render reads it.
     */
    private lateinit var binding: ActivityNotesBinding
    private lateinit var repository: NoteRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNotesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must exist before the first render and before any button can call edit or change.
        repository = NoteRepository(this)
        binding.notesToolbar.setNavigationOnClickListener { finish() }
        binding.addNoteButton.setOnClickListener { edit(null) }
        render()
    }

    /**
     * A null note means a new note, so the form starts blank and saving calls add rather than
     * update.
     */
    private fun edit(note: KuditNote?) {
        showForm(if (note == null) "Catatan baru" else "Ubah catatan", listOf("Judul" to note?.title.orEmpty(), "Isi" to note?.content.orEmpty())) { values, _ ->
            change { if (note == null) repository.add(values[0], values[1]) else repository.update(note.id, values[0], values[1]) }
        }
    }

    /**
     * A refused change shows its message; a stored one sends the whole list to the gadget.
     */
    private fun change(block: () -> Unit) {
        // runCatching turns any exception from the repository call into onFailure, so a refused
        // blank title or ninth note shows its message and sends nothing.
        runCatching(block)
            .onSuccess { KuditConnectionService.send(this, KuditLink.noteFrames(repository.notes())) }
            .onFailure { showMessage(it.message) }
        // Runs after both outcomes, so the cards always match what the repository holds.
        render()
    }

    private fun render() {
        val notes = repository.notes()
        // With two notes and a limit of 8 this reads "2 dari 8 catatan".
        binding.notesSummary.text = "${notes.size} dari ${NoteRepository.MAX_NOTES} catatan"
        binding.emptyNotesText.visibility = if (notes.isEmpty()) View.VISIBLE else View.GONE
        // Cleared first because every card is inflated again below; without this each render would
        // add duplicates.
        binding.notesContainer.removeAllViews()
        notes.forEach { note ->
            val item = ItemNoteBinding.inflate(layoutInflater, binding.notesContainer, true)
            item.noteTitleText.text = note.title
            item.noteContentText.text = note.content
            // updatedAt is epoch milliseconds, shown in the device's time zone with the UPDATED
            // pattern.
            item.noteUpdatedText.text = "Diubah ${UPDATED.format(Instant.ofEpochMilli(note.updatedAt).atZone(ZoneId.systemDefault()))}"
            item.editNoteButton.setOnClickListener { edit(note) }
            // Each listener captures the note from this render; the next render replaces the
            // listener along with the card.
            item.deleteNoteButton.setOnClickListener { change { repository.delete(note.id) } }
        }
    }

    companion object {
        /**
         * Day-month-year with a 24-hour clock, for example 05-03-2026 14:07.
         */
        private val UPDATED: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")
    }
}

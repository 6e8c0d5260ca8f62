/*
 * Each public operation reads the whole stored array, changes a list copy and writes the whole
 * array back. add and update both pass through validated, which normalises the note text. Bad
 * input is refused with require, which throws IllegalArgumentException carrying a message the UI
 * can show. A stored string that cannot be parsed reads as an empty list.
 */
package com.obmetor.kuditcompanion.notes

import android.content.Context
import android.content.SharedPreferences

import com.obmetor.kuditcompanion.notes.model.KuditNote

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Notes live as one JSON array string in private SharedPreferences, at most MAX_NOTES of them,
 * the number the gadget shows.
 */
class NoteRepository(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun notes(): List<KuditNote> = readNotes()

    fun add(title: String, content: String): KuditNote {
        val current = readNotes().toMutableList()
        // The stored count is checked before adding, so with 8 notes a ninth add throws and
        // nothing is saved.
        require(current.size < MAX_NOTES) { "Maksimal $MAX_NOTES catatan." }
        val note = validated(KuditNote(id = UUID.randomUUID().toString(), title = title, content = content))
        current += note
        save(current)
        return note
    }

    fun update(id: String, title: String, content: String): KuditNote {
        val current = readNotes().toMutableList()
        val index = current.indexOfFirst { it.id == id }
        require(index >= 0) { "Catatan tidak ditemukan." }
        // Only update sets updatedAt here. add leaves it at the KuditNote default.
        val note = validated(current[index].copy(title = title, content = content, updatedAt = System.currentTimeMillis()))
        current[index] = note
        save(current)
        return note
    }

    fun delete(id: String) {
        // An id that is not found leaves the list unchanged, and the same list is written back.
        save(readNotes().filterNot { it.id == id })
    }

    private fun validated(note: KuditNote): KuditNote {
        // Runs of whitespace collapse to one space, so "  Daftar\n  belanja " becomes "Daftar
        // belanja".
        val cleanTitle = note.title.replace(Regex("\\s+"), " ").trim()
        require(cleanTitle.isNotBlank()) { "Judul catatan wajib diisi." }
        return note.copy(title = cleanTitle, content = note.content.trim())
    }

    private fun readNotes(): List<KuditNote> {
        val raw = prefs.getString(KEY_NOTES, null) ?: return emptyList()
        // A single malformed entry, or one missing id or title, makes this read return no notes at
        // all.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    add(
                        KuditNote(
                            id = item.getString("id"),
                            title = item.getString("title"),
                            content = item.optString("content"),
                            updatedAt = item.optLong("updatedAt", 0L),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun save(notes: List<KuditNote>) {
        val array = JSONArray()
        notes.forEach { note ->
            array.put(
                JSONObject().apply {
                    put("id", note.id)
                    put("title", note.title)
                    put("content", note.content)
                    put("updatedAt", note.updatedAt)
                },
            )
        }
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so the next readNotes already sees the new list.
        prefs.edit().putString(KEY_NOTES, array.toString()).apply()
    }

    companion object {
        const val MAX_NOTES = 8
        private const val PREFS_NAME = "kudit_notes"
        private const val KEY_NOTES = "notes"
    }
}

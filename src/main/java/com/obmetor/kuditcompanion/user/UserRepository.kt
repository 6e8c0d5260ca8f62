/*
 * Keeps named users and the active user's id in private shared preferences, with the users stored
 * as one JSON array string. users() parses that string on every read, and save() rebuilds and
 * replaces it on every write. Construction and activeUser() both seed a default user whenever the
 * list is empty. delete() refuses to remove the last user. Names are normalised and checked for
 * length and case-insensitive uniqueness before storing.
 */
package com.obmetor.kuditcompanion.user

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class UserRepository(context: Context) {
    companion object {
        private const val PREFS_NAME = "kudit_users"
        private const val KEY_USERS = "users"
        private const val KEY_ACTIVE_ID = "active_user_id"
        private const val DEFAULT_ID = "default-sari"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        ensureDefaultUser()
    }

    fun users(): List<KuditUser> {
        // A missing key gives an empty list, and so does malformed JSON or any entry lacking "id"
        // or "name" (through getOrDefault), rather than a partial list.
        val raw = prefs.getString(KEY_USERS, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    add(
                        KuditUser(
                            id = item.getString("id"),
                            name = item.getString("name"),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun activeUser(): KuditUser {
        ensureDefaultUser()
        val users = users()
        val activeId = prefs.getString(KEY_ACTIVE_ID, null)
        // The stored id may be absent or belong to a deleted user; the first user is then
        // returned, and first() has an element because ensureDefaultUser just ran.
        return users.firstOrNull { it.id == activeId } ?: users.first()
    }

    fun add(name: String): KuditUser {
        val cleanName = validateName(name)
        // The comparison ignores case, so "sari" is rejected while "Sari" exists.
        if (users().any { it.name.equals(cleanName, ignoreCase = true) }) {
            throw IllegalArgumentException("Nama user sudah digunakan")
        }
        val user = KuditUser(UUID.randomUUID().toString(), cleanName)
        save(users() + user)
        return user
    }

    fun update(id: String, name: String) {
        val cleanName = validateName(name)
        val current = users()
        if (current.none { it.id == id }) throw IllegalArgumentException("User tidak ditemukan")
        // The user's own entry is skipped, so changing only the letter case of a name is allowed.
        if (current.any { it.id != id && it.name.equals(cleanName, ignoreCase = true) }) {
            throw IllegalArgumentException("Nama user sudah digunakan")
        }
        save(current.map { if (it.id == id) it.copy(name = cleanName) else it })
    }

    fun activate(id: String) {
        if (users().none { it.id == id }) throw IllegalArgumentException("User tidak ditemukan")
        prefs.edit().putString(KEY_ACTIVE_ID, id).apply()
    }

    fun delete(id: String) {
        val current = users()
        // This is checked before the lookup, so deleting from a one-user list fails even for an
        // unknown id.
        if (current.size <= 1) throw IllegalArgumentException("Minimal harus ada satu user")
        val next = current.filterNot { it.id == id }
        if (next.size == current.size) throw IllegalArgumentException("User tidak ditemukan")
        save(next)
        val activeId = prefs.getString(KEY_ACTIVE_ID, null)
        // When the active user is removed, the first remaining user becomes active.
        if (activeId == id) {
            prefs.edit().putString(KEY_ACTIVE_ID, next.first().id).apply()
        }
    }

    private fun validateName(value: String): String {
        // For example "  Budi   Santoso " becomes "Budi Santoso" (12 characters) and passes, while
        // a single letter fails.
        val clean = value.trim().replace(Regex("\\s+"), " ")
        if (clean.length !in 2..30) throw IllegalArgumentException("Nama harus terdiri dari 2 sampai 30 karakter")
        return clean
    }

    private fun save(users: List<KuditUser>) {
        val array = JSONArray()
        users.forEach { user ->
            array.put(
                JSONObject().apply {
                    put("id", user.id)
                    put("name", user.name)
                },
            )
        }
        // apply() updates the in-memory preferences at once, so the next users() call already sees
        // this list.
        prefs.edit().putString(KEY_USERS, array.toString()).apply()
    }

    private fun ensureDefaultUser() {
        // An empty or unparsable stored list is replaced by the default user, who is also made
        // active.
        if (users().isNotEmpty()) return
        val user = KuditUser(DEFAULT_ID, "Sari")
        save(listOf(user))
        prefs.edit().putString(KEY_ACTIVE_ID, user.id).apply()
    }
}

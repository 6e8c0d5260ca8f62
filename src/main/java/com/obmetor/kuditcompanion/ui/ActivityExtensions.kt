/*
 * Activity helpers shared by the screens: a form dialog built in code, a long toast for refusal
 * messages, and receiver registration for package-only broadcasts.
 */
package com.obmetor.kuditcompanion.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

/**
 * A plain dialog with one text field per hint and an optional check box; Simpan hands the values
 * over in the same order.
 */
fun Activity.showForm(
    title: String,
    fields: List<Pair<String, String>>,
    check: Pair<String, Boolean>? = null,
    onSave: (values: List<String>, checked: Boolean) -> Unit,
) {
    // Each pair is a hint and the field's starting text.
    val inputs = fields.map { (hint, value) -> EditText(this).apply { this.hint = hint; setText(value) } }
    val box = check?.let { (text, checked) -> CheckBox(this).apply { this.text = text; isChecked = checked } }
    val form = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // These padding values are raw pixels, not dp.
        setPadding(48, 16, 48, 0)
        inputs.forEach(::addView)
        box?.let(::addView)
    }
    AlertDialog.Builder(this)
        .setTitle(title)
        .setView(form)
        .setPositiveButton("Simpan") { _, _ -> onSave(inputs.map { it.text.toString() }, box?.isChecked == true) }
        .setNegativeButton("Batal", null)
        .show()
}

fun Activity.showMessage(message: String?) {
    // A null message, such as from an exception without one, shows a generic fallback text.
    Toast.makeText(this, message ?: "Terjadi kesalahan.", Toast.LENGTH_LONG).show()
}

/**
 * Registers for this app's own package-only broadcasts.
 */
fun Activity.registerPackageReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
    // From Android 13 the not-exported flag keeps broadcasts from other apps out. Older versions
    // register without a flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
        registerReceiver(receiver, filter)
    }
}

package com.obmetor.kuditcompanion

import android.Manifest
import android.app.Application
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.obmetor.kuditcompanion.stubs.AppHost
import com.obmetor.kuditcompanion.ui.MainActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Starts MainActivity with the Bluetooth permissions and, when asked, connects the gadget. */
fun startHome(app: Application, host: AppHost, connect: Boolean = true): MainActivity {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    if (connect) {
        activity.findViewById<View>(R.id.connectButton).performClick()
        host.settle(8_000)
    }
    return activity
}

/** Presses a Home card and starts the screen that it asks for, which must be of the given type. */
fun <T : Activity> MainActivity.open(cardId: Int, type: Class<T>): T {
    findViewById<View>(cardId).performClick()
    val intent = shadowOf(this).nextStartedActivity
    assertEquals(type.name, intent.component?.className)
    return Robolectric.buildActivity(type, intent).setup().get()
}

fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** Fills the latest form dialog's fields (and its check box) and presses Simpan. */
fun answerDialog(vararg values: String, checked: Boolean? = null) {
    val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    val views = mutableListOf<View>()
    fun collect(view: View) {
        views += view
        if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
    }
    collect(dialog.window!!.decorView)
    views.filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }
    checked?.let { views.filterIsInstance<CheckBox>().single().isChecked = it }
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

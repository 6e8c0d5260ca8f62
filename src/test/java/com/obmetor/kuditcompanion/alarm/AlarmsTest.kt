/*
 * Robolectric tests of the alarms screen. Each test opens Home connected to the stub gadget, moves
 * to AlarmsActivity, adds alarms through the form dialog, and then checks the cards, the alarms
 * scheduled in the shadow AlarmManager, and the alarm frames the gadget received. A scheduled
 * alarm is matched by the label extra on its pending intent. Its trigger time is compared with a
 * conversion of date and time in the local zone. Firing an alarm through the shadow drives the
 * receive path, so these tests also cover one-time alarms being disabled, daily alarms being
 * rescheduled and the ringing card.
 */
package com.obmetor.kuditcompanion.alarm

import android.app.AlarmManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obmetor.kuditcompanion.R
import com.obmetor.kuditcompanion.answerDialog
import com.obmetor.kuditcompanion.open
import com.obmetor.kuditcompanion.databinding.ItemAlarmBinding
import com.obmetor.kuditcompanion.startHome
import com.obmetor.kuditcompanion.stubs.AppHost
import com.obmetor.kuditcompanion.stubs.KuditGadget
import com.obmetor.kuditcompanion.ui.AlarmsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class AlarmsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AppHost(app)
    private val gadget = KuditGadget(app)
    private val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Tomorrow's date keeps the added alarms in the future whatever time the test runs.
     */
    private val tomorrow = LocalDate.now().plusDays(1)

    private fun openAlarms() = startHome(app, host).open(R.id.alarmCard, AlarmsActivity::class.java)

    /**
     * The form's fields are filled in order as label, time and date; daily sets its single check
     * box.
     */
    private fun AlarmsActivity.add(label: String, time: String, date: String, daily: Boolean) {
        findViewById<View>(R.id.addAlarmButton).performClick()
        answerDialog(label, time, date, checked = daily)
        host.settle(3_000)
    }

    /**
     * Identifies scheduled alarms by the label extra on the saved intent of each pending intent,
     * so each test looks only at the alarm it added.
     */
    private fun scheduledFor(label: String) = alarmManager.scheduledAlarms.filter {
        shadowOf(it.operation).savedIntent.getStringExtra(AlarmReceiver.EXTRA_ALARM_LABEL) == label
    }

    /**
     * For example, tomorrow and "06:30" become tomorrow at 06:30 in the system zone, as epoch
     * milliseconds.
     */
    private fun millis(date: LocalDate, time: String) = date.atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun alarmsAreAddedScheduledSentAndAPastTimeIsRefused() {
        val alarms = openAlarms()
        alarms.add("Bangun", "06:30", tomorrow.toString(), daily = false)
        alarms.add("Tidur", "21:00", tomorrow.toString(), daily = true)

        assertEquals("2 dari 8 alarm", alarms.findViewById<TextView>(R.id.alarmsSummary).text.toString())
        assertEquals(listOf("06:30", "21:00"), cards(alarms).map { it.alarmTimeText.text.toString() })
        assertEquals("Setiap hari", cards(alarms)[1].alarmScheduleText.text.toString())
        assertEquals(millis(tomorrow, "06:30"), scheduledFor("Bangun").single().triggerAtTime)
        assertEquals(1, scheduledFor("Tidur").size)
        // lastIndexOf takes the most recent two-alarm list, so sent[0] is its begin frame, sent[1]
        // and sent[2] are the alarms in time order and sent[3] is the end.
        val sent = gadget.frames.subList(gadget.frames.lastIndexOf("CMD=ALARMS_BEGIN;COUNT=2"), gadget.frames.size)
        assertTrue(sent[1].endsWith(";DATE=$tomorrow;TIME=06:30;DAILY=0;ENABLED=1;LABEL=Bangun"))
        assertTrue(sent[2].endsWith(";TIME=21:00;DAILY=1;ENABLED=1;LABEL=Tidur"))
        assertEquals("CMD=ALARMS_END;COUNT=2", sent[3])

        // A date of yesterday must be refused with the toast, and the repository must still hold
        // only the two alarms.
        alarms.add("Kemarin", "06:30", LocalDate.now().minusDays(1).toString(), daily = false)
        assertEquals("Waktu alarm harus lebih lambat dari waktu sekarang.", ShadowToast.getTextOfLatestToast())
        assertEquals(2, AlarmRepository(app).alarms().size)
    }

    @Test
    fun aFiredOneTimeAlarmIsDisabledRingsAndStops() {
        val alarms = openAlarms()
        alarms.add("Bangun", "06:30", tomorrow.toString(), daily = false)

        // Delivering the scheduled pending intent stands in for the alarm going off.
        alarmManager.fireAlarm(scheduledFor("Bangun").single())
        host.settle(3_000)
        assertFalse(AlarmRepository(app).alarms().single().enabled)
        assertFalse(cards(alarms).single().alarmEnabledSwitch.isChecked)
        assertEquals(View.VISIBLE, alarms.findViewById<View>(R.id.ringingCard).visibility)
        assertEquals("Bangun", alarms.findViewById<TextView>(R.id.ringingAlarmText).text.toString())
        assertTrue(gadget.frames.any { it.startsWith("CMD=ALARM_START;ID=") && it.endsWith(";LABEL=Bangun") })

        alarms.findViewById<View>(R.id.stopAlarmButton).performClick()
        host.settle(3_000)
        assertEquals("CMD=ALARM_STOP", gadget.frames.last())
        assertEquals(View.GONE, alarms.findViewById<View>(R.id.ringingCard).visibility)
    }

    @Test
    fun aFiredDailyAlarmIsScheduledForTheNextDayAndOffCancelsIt() {
        val alarms = openAlarms()
        // Uses the current minute, so after it fires the next trigger must be the same minute
        // tomorrow.
        val now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
        alarms.add("Minum obat", now, LocalDate.now().toString(), daily = true)

        alarmManager.fireAlarm(scheduledFor("Minum obat").single())
        host.settle(3_000)
        assertEquals(millis(LocalDate.now().plusDays(1), now), scheduledFor("Minum obat").single().triggerAtTime)
        assertTrue(AlarmRepository(app).alarms().single().enabled)

        // Switching the alarm off must cancel its scheduled entry and send the alarm again with
        // ENABLED=0.
        cards(alarms).single().alarmEnabledSwitch.performClick()
        host.settle(3_000)
        assertTrue(scheduledFor("Minum obat").isEmpty())
        assertTrue(gadget.frames.last { it.startsWith("CMD=ALARM;") }.contains(";ENABLED=0;"))
    }

    /**
     * Rebinds each child of the container as an alarm card, in on-screen order.
     */
    private fun cards(alarms: AlarmsActivity) = alarms.findViewById<LinearLayout>(R.id.alarmsContainer).let { container ->
        (0 until container.childCount).map { ItemAlarmBinding.bind(container.getChildAt(it)) }
    }
}

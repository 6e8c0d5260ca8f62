/*
 * Robolectric tests of the notification bridge. Each builds the listener service directly, calls
 * its posted and removed callbacks with hand-made notifications, and reads what the stub gadget
 * received. Google Maps navigation notifications must become NAV frames, and their removal a
 * delayed STOPPED frame. WhatsApp messages must become a single NOTIFY frame. One test checks that
 * nothing is sent when Home was started without connecting. Another checks that the manifest
 * declares exactly this listener for notification access.
 */
package com.obmetor.kuditcompanion.navigation

import android.app.Notification
import android.content.Intent
import android.os.Process
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.obmetor.kuditcompanion.R
import com.obmetor.kuditcompanion.startHome
import com.obmetor.kuditcompanion.stubs.AppHost
import com.obmetor.kuditcompanion.stubs.KuditGadget
import com.obmetor.kuditcompanion.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AppHost(app)
    private val gadget = KuditGadget(app)
    /**
     * Built without binding, so the system never delivers notifications to it; the tests call its
     * callbacks themselves.
     */
    private val listener = Robolectric.buildService(MapsNotificationListener::class.java).create().get()

    /**
     * Wraps a notification as though the given package posted it with id 7, this process's uid and
     * user, and the current time.
     */
    private fun posted(packageName: String, notification: Notification) =
        StatusBarNotification(packageName, packageName, 7, null, Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis())

    /**
     * The message comes from Budi while the conversation's own user is "Saya", so the expected
     * SENDER=Budi shows the sender is read from the message.
     */
    private fun whatsApp() = posted(
        "com.whatsapp",
        NotificationCompat.Builder(app, "chat")
            .setSmallIcon(R.drawable.ic_home)
            .setStyle(NotificationCompat.MessagingStyle(Person.Builder().setName("Saya").build())
                .addMessage("Sudah sampai?", System.currentTimeMillis(), Person.Builder().setName("Budi").build()))
            .build(),
    )

    /**
     * Ongoing and in the navigation category, posted under the package name the parser looks for.
     */
    private fun maps(title: String, text: String) = posted(
        GoogleMapsNavigationParser.GOOGLE_MAPS_PACKAGE,
        Notification.Builder(app, "nav")
            .setSmallIcon(R.drawable.ic_home)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(Notification.CATEGORY_NAVIGATION)
            .setOngoing(true)
            .build(),
    )

    @Test
    fun theListenerIsDeclaredForNotificationAccess() {
        // Asks for every service in this package that answers the notification-listener interface;
        // the list must hold exactly MapsNotificationListener.
        val services = app.packageManager.queryIntentServices(Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.packageName), 0)
        assertEquals(listOf(MapsNotificationListener::class.java.name), services.map { it.serviceInfo.name })
    }

    @Test
    fun mapsNavigationReachesTheGadgetAndItsRemovalStopsIt() {
        startHome(app, host)
        val maps = maps("Belok kiri ke Jl. Sudirman", "200 m")
        listener.onNotificationPosted(maps)
        host.settle(2_000)
        val nav = gadget.frames.single { it.startsWith("CMD=NAV") }
        // The title "Belok kiri ke Jl. Sudirman" with text "200 m" must give DIR=LEFT, DIST=200
        // and the road after "ke".
        assertTrue(nav, nav.startsWith("CMD=NAV;STATE=ACTIVE;DIR=LEFT;DIST=200;") && nav.contains(";ROAD=Jl. Sudirman;"))

        listener.onNotificationRemoved(maps)
        host.settle(1_000)
        // After settle(1_000) no stop frame may have been sent yet, so removal must not stop
        // navigation at once.
        assertEquals(1, gadget.framesStartingWith("CMD=NAV").size)
        host.settle(1_500)
        // The stop frame must follow once a further settle(1_500) has passed.
        assertEquals("CMD=NAV;STATE=STOPPED", gadget.frames.last())
    }

    @Test
    fun aNavigationUpdateWaitsForTheFrameBeingSentAndTheStepsOwnDistanceIsRead() {
        startHome(app, host)
        listener.onNotificationPosted(maps("Belok kiri ke Jl. Sudirman", "200 m"))
        host.settle(100)
        // Posted 100 ms after the first; both steps must still arrive in order. The distance must
        // come from "300 m" in the title, not from "4,2 km" in the text.
        listener.onNotificationPosted(maps("Dalam 300 m belok kanan ke Terminal Kalideres", "4,2 km · 12 mnt"))
        host.settle(3_000)
        val steps = gadget.framesStartingWith("CMD=NAV").map { Regex("DIR=\\w+;DIST=\\d+").find(it)?.value }
        assertEquals(listOf("DIR=LEFT;DIST=200", "DIR=RIGHT;DIST=300"), steps)
    }

    @Test
    fun aWhatsAppMessageReachesTheGadgetOnce() {
        startHome(app, host)
        val message = whatsApp()
        listener.onNotificationPosted(message)
        // The same notification posted twice must produce one NOTIFY frame.
        listener.onNotificationPosted(message)
        host.settle(2_000)
        assertEquals(
            listOf("CMD=NOTIFY;APP=WhatsApp;SENDER=Budi;MESSAGE=Sudah sampai?;DURATION=5000"),
            gadget.framesStartingWith("CMD=NOTIFY"),
        )
    }

    @Test
    fun withoutKeepConnectedNothingIsSentAndHomeLogsTheDiagnostic() {
        // Home is started without pressing connect, so the gadget must receive nothing and the log
        // must show the diagnostic line.
        val home = startHome(app, host, connect = false)
        listener.onNotificationPosted(whatsApp())
        host.settle(2_000)
        assertTrue(gadget.frames.isEmpty())
        assertTrue(home.text(R.id.logText).contains("WhatsApp diterima, tetapi mode koneksi Kudit belum aktif."))
    }
}

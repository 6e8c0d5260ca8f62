// Stand-in for the part of Android that runs services: Robolectric only records the intents that
// start them, so this hands each one to a live instance, as the system would, and keeps time going.
package com.obmetor.kuditcompanion.stubs

import android.app.Application
import android.app.Service
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

class AppHost(private val application: Application) {
    private val running = mutableMapOf<String, ServiceController<out Service>>()

    /** Delivers every started service's intent, then runs the main looper for millis of clock time. */
    fun settle(millis: Long = 0L) {
        var remaining = millis
        do {
            deliverServices()
            val step = minOf(STEP_MS, remaining)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            remaining -= step
        } while (remaining > 0)
        deliverServices()
    }

    /** Waits in real time for work of other threads (a fetch) that posts back to the main looper. */
    fun waitUntil(timeoutMillis: Long = 5_000L, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            settle()
        }
    }

    private fun deliverServices() {
        val shadow = shadowOf(application)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val controller = running.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
            }
            controller.withIntent(intent).startCommand(0, 1)
            shadowOf(Looper.getMainLooper()).idle()
            if (shadowOf(controller.get()).isStoppedBySelf) running.remove(name)?.destroy()
        }
    }

    private companion object {
        const val STEP_MS = 50L
    }
}

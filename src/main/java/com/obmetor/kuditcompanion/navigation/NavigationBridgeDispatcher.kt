/*
 * Packs a NavigationInstruction into a NAV_UPDATE intent for KuditConnectionService, using the
 * NavigationContract extra keys, and starts the service in the foreground. Nothing is sent while
 * keep_connected in kudit_service_state is false or absent.
 */
package com.obmetor.kuditcompanion.navigation

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.obmetor.kuditcompanion.navigation.model.NavigationInstruction
import com.obmetor.kuditcompanion.service.KuditConnectionService

/**
 * Meneruskan instruksi navigasi ke KuditConnectionService melalui intent eksplisit.
 */
object NavigationBridgeDispatcher {
    fun dispatch(context: Context, instruction: NavigationInstruction) {
        val preferences = context.getSharedPreferences("kudit_service_state", Context.MODE_PRIVATE)
        // A missing flag reads as false, so instructions are dropped without any diagnostic until
        // the flag is set to true.
        if (preferences.getBoolean("keep_connected", false).not()) return
        val serviceIntent = Intent(context, KuditConnectionService::class.java).apply {
            action = "com.obmetor.kuditcompanion.action.NAV_UPDATE"
            putExtra(NavigationContract.EXTRA_MANEUVER, instruction.maneuver)
            putExtra(NavigationContract.EXTRA_DISTANCE_METERS, instruction.distanceMeters)
            putExtra(NavigationContract.EXTRA_INSTRUCTION, instruction.instruction)
            putExtra(NavigationContract.EXTRA_ROAD, instruction.road)
            putExtra(NavigationContract.EXTRA_NEXT_MANEUVER, instruction.nextManeuver)
            putExtra(NavigationContract.EXTRA_NEXT_INSTRUCTION, instruction.nextInstruction)
            putExtra(NavigationContract.EXTRA_RAW, instruction.rawText)
            putExtra(NavigationContract.EXTRA_SOURCE, instruction.source)
        }
        // Unlike the listener's own service starts, this call is not wrapped in runCatching. Any
        // exception from it propagates to the caller, forwardMaps.
        ContextCompat.startForegroundService(context, serviceIntent)
    }
}

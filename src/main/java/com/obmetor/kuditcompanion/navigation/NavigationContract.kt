/*
 * Names the extras NavigationBridgeDispatcher puts on NAV_UPDATE intents. Any reader of those
 * intents must use these same keys.
 */
package com.obmetor.kuditcompanion.navigation

/**
 * Kontrak intent internal.
 */
object NavigationContract {
    const val EXTRA_MANEUVER = "maneuver"
    const val EXTRA_DISTANCE_METERS = "distance_meters"
    const val EXTRA_INSTRUCTION = "instruction"
    const val EXTRA_ROAD = "road"
    const val EXTRA_NEXT_MANEUVER = "next_maneuver"
    const val EXTRA_NEXT_INSTRUCTION = "next_instruction"
    const val EXTRA_RAW = "raw"
    const val EXTRA_SOURCE = "source"
}

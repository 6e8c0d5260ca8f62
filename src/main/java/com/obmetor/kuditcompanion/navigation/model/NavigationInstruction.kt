/*
 * Immutable value for one navigation update, holding the current and next maneuver, the road name
 * and the raw source text.
 */
package com.obmetor.kuditcompanion.navigation.model

data class NavigationInstruction(
    val maneuver: String,
    val distanceMeters: Int,
    val instruction: String,
    val road: String,
    val nextManeuver: String,
    val nextInstruction: String,
    val rawText: String,
    val source: String,
)

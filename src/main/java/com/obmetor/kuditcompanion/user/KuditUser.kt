/*
 * Pairs a user's id with a display name.
 */
package com.obmetor.kuditcompanion.user

data class KuditUser(
    val id: String,
    val name: String,
)

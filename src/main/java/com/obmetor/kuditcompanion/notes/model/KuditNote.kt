/*
 * Immutable note whose updatedAt defaults to the creation time in milliseconds.
 */
package com.obmetor.kuditcompanion.notes.model

data class KuditNote(
    val id: String,
    val title: String,
    val content: String,
    val updatedAt: Long = System.currentTimeMillis(),
)

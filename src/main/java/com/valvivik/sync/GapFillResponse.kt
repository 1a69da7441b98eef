/*
 * Pairs a status string with accepted and rejected counts and the rejected entries.
 */
package com.valvivik.sync

data class GapFillResponse(
    val status: String,
    val acceptedCount: Int,
    val rejectedCount: Int,
    val rejected: List<RejectedRecord>
)

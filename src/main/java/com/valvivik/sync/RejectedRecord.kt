/*
 * Describes one rejected entry: its iTow value, a reason text and a permanent flag.
 */
package com.valvivik.sync

data class RejectedRecord(
    val iTow: Long,
    val reason: String,
    val permanent: Boolean
)

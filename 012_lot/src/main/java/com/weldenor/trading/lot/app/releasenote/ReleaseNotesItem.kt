/*
 * One decoded release note; category and time may be absent from the JSON and then default to
 * null.
 */
package com.weldenor.trading.lot.app.releasenote

import kotlinx.serialization.Serializable

@Serializable
data class ReleaseNotesItem(
    val title: LocalizedText,
    val description: LocalizedText,
    val category: LocalizedText? = null,
    val time: String? = null
)

/*
 * Holds one text in German and English; kotlinx.serialization requires both fields.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

@Serializable
data class RemoteText(
    val de: String,
    val en: String,
)

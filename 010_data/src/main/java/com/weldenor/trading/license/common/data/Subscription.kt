/*
 * Describes a serializable subscription with a product number, caption and optional validity
 * dates.
 */
package com.weldenor.trading.license.common.data

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * Both dates default to null, so serialized input may omit them.
 */
@Serializable
data class Subscription(
    val productNbr: String,
    val caption: String,
    val validFrom: LocalDate? = null,
    val validTo: LocalDate? = null,
)

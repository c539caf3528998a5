/*
 * Serializable states an EgsResult reports, from PENDING through FILLED, CANCELLED or FAILED.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

@Serializable
enum class EgsResultState {
    PENDING,
    WORKING,
    FILLED,
    CANCELLED,
    REJECTED,
    NOT_TRANSMITTED,
    FAILED,
}

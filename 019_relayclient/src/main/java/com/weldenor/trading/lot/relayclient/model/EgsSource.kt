/*
 * Serializable enum of two sources, TWS and DB_STRATEGY, encoded by constant name.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

@Serializable
enum class EgsSource {
    TWS,
    DB_STRATEGY;
}

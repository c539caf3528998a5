/*
 * Data holder pairing a nullable Underlying with a list of dates and a list of Expiration values.
 */
package com.weldenor.trading.lot.app.view.optionviewer

import com.weldenor.trading.common.contract.Underlying

import kotlinx.datetime.LocalDate

internal data class State(
    val contract: Underlying?,
    val allExpirations: List<LocalDate>,
    val expirations: List<Expiration>
)

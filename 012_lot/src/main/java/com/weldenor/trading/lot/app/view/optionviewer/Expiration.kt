/*
 * Holds one option expiration: its contract, its strikes, and a date that may be null.
 */
package com.weldenor.trading.lot.app.view.optionviewer

import com.weldenor.trading.common.contract.Contract

import kotlinx.datetime.LocalDate

internal data class Expiration(
        val contract: Contract,
        val localDate: LocalDate?,
        val strikes: List<Strike>)

/*
 * Immutable snapshot of the MT5 form and the last send result, replaced through copy on each
 * update; log holds the newest entries first.
 */
package com.weldenor.trading.lot.app.view.mt5

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

internal data class Mt5State(
    val clientId: String = "CLIENT1",
    val symbol: String = "US100.cash",
    val volume: LotTextFieldState<Double> = LotTextFieldState(0.01),
    val lastMessage: String = "",
    val isError: Boolean = false,
    val isSuccess: Boolean = false,
    val log: List<String> = emptyList(),
)

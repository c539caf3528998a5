package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.business.strategy.MusterdepotEntry

/**
 * The complete state of the EGS strategy input step. Holds all of the loaded inputs
 * and the computed orders.
 */
data class EgsState(
    val musterdepot: List<MusterdepotEntry> = emptyList(),
    val hasSignalCounts: Boolean = false,
    val orders: List<EgsOrderItem> = emptyList(),
    val scaleFactor: LotTextFieldState<Double> = LotTextFieldState(),
    val source: EgsSource = EgsSource.TWS,
    /** User toggle for whether orders are placed with transmit enabled. */
    val transmit: Boolean = false,
    /** Workflow guard: true once the order plan is ready to be transmitted. */
    val transmitReady: Boolean = false,
    val running: Boolean = false,
    val executed: Boolean = false,
    val status: EgsStatus? = null,
    val loadError: String? = null,
    /** Last error or limit message of a load or computation. */
    val message: String? = null,
    /** True once the stored defaults have been applied. */
    val defaultsApplied: Boolean = false,
) {
    val positions: List<MusterdepotEntry> get() = musterdepot

    /** Computing is blocked while a load, computation or execution runs. */
    val blocked: Boolean get() = running
}

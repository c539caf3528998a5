package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.business.strategy.TradeDirection
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import javafx.scene.image.Image

/**
 * Immutable snapshot of the smart-entry view; every field has a default, so
 * SmartEntryEquitiesState() is the empty starting form with direction LONG and nothing loading or
 * running. Being a data class, updates go through copy(), and equality compares all fields, so two
 * snapshots differing only in a flag such as closeSessionOk are not equal. Private, so only this
 * file can build it.
 */
internal data class SmartEntryEquitiesState(
    val stock: Stock? = null,
    val stockIcon: Image? = null,
    val stockLongName: String? = null,
    val conversionRate: XBigNum? = null,
    val usdRate: XBigNum? = null,
    val maxRiskUsd: XBigNum? = null,
    val conversionRateLoading: Boolean = false,
    val direction: TradeDirection = TradeDirection.LONG,
    // left null until a price is known
    val marketPrice: XBigNum? = null,
    val entryPrice: LotTextFieldState<XBigNum> = LotTextFieldState(),
    val stopLoss: LotTextFieldState<XBigNum> = LotTextFieldState(),
    val risk: LotTextFieldState<XBigNum> = LotTextFieldState(),
    val transmit: Boolean = false,
    val running: Boolean = false,
    val message: StrategyMessage? = null,
    val isError: Boolean = false,
    val isSuccess: Boolean = false,
    val carbon: Boolean = false,
    // candidate strategies
    val strategies: List<StrategyChoice> = emptyList(),
    // the chosen strategy, or null for None
    val strategy: StrategyChoice? = null,
    // Close Trade
    val closeRunning: Boolean = false,
    // true when a specific row is selected in the order table
    val closeRowSelected: Boolean = false,
    // true when the trading session is reported OK
    val closeSessionOk: Boolean = false,
    // true while the selected row's position is missing
    val closeTargetMissing: Boolean = false
) {
    val carbonLicensed: Boolean get() = carbon
    val conversionLoading: Boolean get() = conversionRateLoading
    val strategyChoices: List<StrategyChoice> get() = strategies
    val assetIcon: Image? get() = stockIcon

    /** The order preview for the current form. */
    val preview: PreviewUi get() = computePreviewUi()

    val stopLossValid: Boolean get() = stopLoss.convertedValue != null && !stopLoss.hasErrors
    val riskValid: Boolean get() = risk.convertedValue != null && !risk.hasErrors

    /** With carbon a strategy has to be picked before an order can be placed. */
    val strategyMissing: Boolean get() = carbon && strategy == null

    /** A selected position can be closed only during regular trading hours. */
    val closeRthOnly: Boolean get() = closeRowSelected && !closeSessionOk
    val closeTargetUnavailable: Boolean get() = closeTargetMissing
}

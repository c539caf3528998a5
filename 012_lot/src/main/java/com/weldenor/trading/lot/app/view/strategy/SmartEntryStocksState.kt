/*
 * Immutable snapshot of a stock entry form: the chosen stock with its icon and long name, a
 * conversion rate and its loading flag, three numeric text fields, account and run flags, and a
 * status message.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import javafx.scene.image.Image

/**
 * Every property has a default, so a no-argument call yields the blank state; changes are made by
 * copy, and equality compares all fields.
 */
internal data class SmartEntryStocksState(
    val stock: Stock? = null,
    val stockIcon: Image? = null,
    val stockLongName: String? = null,
    val conversionRate: XBigNum? = null,
    val conversionRateLoading: Boolean = false,
    val entryPrice: LotTextFieldState<XBigNum> = LotTextFieldState(),
    val stopLoss: LotTextFieldState<XBigNum> = LotTextFieldState(),
    val risk: LotTextFieldState<XBigNum> = LotTextFieldState(),
    val accountId: String? = null,
    val transmit: Boolean = false,
    val running: Boolean = false,
    val message: String = "",
    val isError: Boolean = false,
    val isSuccess: Boolean = false,
    val connected: Boolean = false,
)

/*
 * Immutable state for a stock order form, holding the chosen stock, three text-field states for
 * entry price, stop loss and risk, plus the account, run flags and a status message.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import javafx.scene.image.Image

/**
 * Every property has a default, so AktienVwapState() describes a form with no stock, empty fields,
 * no message and all flags false.
 */
internal data class AktienVwapState(
    val stock: Stock? = null,
    val stockIcon: Image? = null,
    val stockLongName: String? = null,
    val entryPrice: LotTextFieldState<XBigNum> = LotTextFieldState(),
    val stopLoss: LotTextFieldState<XBigNum> = LotTextFieldState(),
    val risk: LotTextFieldState<XBigNum> = LotTextFieldState(),

    val accountId: String? = null,

    val transmit: Boolean = false,
    val running: Boolean = false,

    val message: VwapMessage? = null,
    val isError: Boolean = false,
    val isSuccess: Boolean = false,
    val connected: Boolean = false
)

/*
 * Pairs a trade direction with a quantity; data-class equality compares both fields.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.strategy.TradeDirection

internal data class PreviewQuantity(val direction: TradeDirection, val quantity: XBigNum)

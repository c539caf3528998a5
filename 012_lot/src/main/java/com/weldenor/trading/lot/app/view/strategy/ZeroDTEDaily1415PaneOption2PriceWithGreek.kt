/*
 * Pairs an option with its fetched price and greeks.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.PriceWithGreeks

suspend fun option2PriceWithGreek(option: Option): Pair<Option, PriceWithGreeks>? {
    // If no price with greeks comes back, the result is null and no pair is built.
    return option.getPriceWithGreek()?.let {
        option to it
    }
}

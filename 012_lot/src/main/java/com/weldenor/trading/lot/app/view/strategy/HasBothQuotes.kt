/*
 * Checks whether a strike's quote pair holds both quotes, neither of them null.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum

private fun hasBothQuotes(
    strikeQuotes: Pair<XBigNum, Pair<EarningsVolaEdgePane.QuoteWithIv?, EarningsVolaEdgePane.QuoteWithIv?>>
) = strikeQuotes.second.first != null && strikeQuotes.second.second != null

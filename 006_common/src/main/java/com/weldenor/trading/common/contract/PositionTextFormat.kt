/*
 * Renders a Position as one text line of signed size, symbol, entry price and optional exit price.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum

fun Position.toText() =
    buildString {
        // Zero and positive sizes get an explicit plus sign.
        if (size >= XBigNum.ZERO) append('+')
        append(size.toMinScale())
        append(' ')
        append(contract.symbol)
        append(" ENTRY ")
        append(averagePrice.toMinScale())
        exitPrice?.let {
            append(" EXIT ")
            append(it.toMinScale())
        }
    }

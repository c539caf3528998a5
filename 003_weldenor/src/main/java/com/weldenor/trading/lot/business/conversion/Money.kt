package com.weldenor.trading.lot.business.conversion

import com.weldenor.trading.common.bignum.XBigNum

/**
 * Ein Kontowert: ein exakter Betrag ([XBigNum]) samt seiner Einheit. [currency]
 * ist `null`, wenn der Betrag keine Währung hat.
 */
data class Money(
    val value: XBigNum,
    val currency: String?,
)

@file:JvmName("MoneyKt")

package com.weldenor.trading.lot.business.conversion

import com.weldenor.trading.lot.business.config.PreConfiguration

/**
 * Rechnet diesen Geldbetrag in die Systemwährung um.
 *
 * Gibt `null` zurück, wenn der Betrag keine Währung hat oder der Kurs zur
 * Systemwährung noch nicht vorliegt.
 */
fun Money.toSystemCurrency(): Money? {
    val systemCurrency = PreConfiguration.state.value.systemCurrency
    val sourceCurrency = currency ?: return null
    // A missing rate yields null rather than the unconverted amount, so callers never get a value
    // labelled with the wrong currency.
    val rate = ConversionManager.getRateOrNull(sourceCurrency, systemCurrency, null) ?: return null
    return Money(value * rate, systemCurrency)
}

/*
 * An Event carrying a map from account key string to base-currency string.
 */
package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.common.event.Event

data class AccountBaseCurrenciesEvent(
    val baseCurrencyByAccount: Map<String, String>
) : Event

/*
 * Argument for PriceWithGreekFct: the option symbol passed to Option.fromSymbol.
 */
package com.weldenor.trading.com.weldenor.trading.lot.business.ai.fct

import kotlinx.serialization.Serializable

@Serializable
data class PriceWithGreekFctRequest(val symbol: String)

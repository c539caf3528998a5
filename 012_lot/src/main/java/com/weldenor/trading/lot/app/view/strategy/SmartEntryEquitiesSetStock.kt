/*
 * Fills the controller's state with a stock's icon, long name and currency rates, and ends the
 * conversion-rate loading flag.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.app.icon.AssetIconProvider
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.conversion.ConversionManager

import kotlinx.coroutines.flow.update

internal suspend fun SmartEntryEquitiesController.applyStock(stock: Stock, market: Market) {
    val stockIcon = AssetIconProvider.getEquityIcon(stock)
    // Null when the market has no catalog.
    val companyName = market.catalog?.getLongName(stock)
    // Both rates may be null if a conversion is unavailable.
    val rateInCurrencySystem = ConversionManager.getRateOrNull(
        PreConfiguration.state.value.systemCurrency,
        stock.currency,
        null
    )
    val rateInCurrencyUsd = ConversionManager.getRateOrNull(
        stock.currency,
        "USD",
        null
    )
    // One atomic update sets the values and clears loading together, so observers never see one
    // without the other.
    state.update {
        it.copy(
            stockIcon = stockIcon,
            stockLongName = companyName,
            conversionRate = rateInCurrencySystem,
            usdRate = rateInCurrencyUsd,
            conversionRateLoading = false
        )
    }
}

/*
 * Streams valued market prices for one contract. A tick priority is chosen from the contract kind,
 * a market-data connection is borrowed, and the contract details are fetched on it. The raw market
 * data then passes through PriceTicks.valuation into the collector. A TwsError raised inside is
 * rethrown as the manager's market-data exception for that contract.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.contract.Cfd
import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.MarketPrice
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.ib.tws.api.TwsError
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import kotlinx.coroutines.flow.FlowCollector

/** Streamt die bewerteten Marktpreise des Kontrakts über eine Marktdaten-Verbindung. */
internal suspend fun FlowCollector<MarketPrice>.emitMarketPrices(
    manager: TwsPriceManager,
    contract: Contract,
) {
    // A Combo throws here, before any connection is opened, while options and traded instruments
    // each get their own priority.
    val priority =
        when (contract) {
            is Option -> TwsPriceManager.OPTION_PRIORITY
            is Underlying, is Cfd -> TwsPriceManager.TRADED_PRIORITY
            is Combo -> throw UnsupportedOperationException(
                "Kein Preis-Stream für Combo ${contract.symbol} — Beine einzeln bewerten",
            )
        }
    manager.contractManager.connectionProvider.withConnection(TwsPurpose.MARKET_DATA) { con ->
        val details = manager.contractManager.fetchContractDetails(contract)
        try {
            with(PriceTicks) {
                con.marketData(
                    contract = details,
                    genericTickList = listOf("232"),
                )
                    .valuation(
                        selection = priority,
                        divisor = details.priceMagnifier ?: 1,
                        minTick = details.minTick,
                        priceValuation = { price -> contract.priceValuation(manager, price) },
                    )
                    .collect { emit(it) }
            }
        } catch (e: TwsError) {
            // Only TwsError is translated here, and any other exception propagates unchanged.
            throw manager.toMarketDataException(e, contract)
        }
    }
}

/*
 * Builds a TWS bag contract from a Combo. It checks that every leg shares one underlying, then
 * fetches each leg's details concurrently through the catalog and packs the quantity-detail pairs
 * as legs.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.ib.tws.api.type.Contract

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.CoroutineScope

internal class ComboContractBuilder(
    private val contract: Combo,
    private val catalog: TwsContractCatalog,
) {
    suspend fun CoroutineScope.build(): Contract {

        // Stock legs give their own underlying and option legs give theirs; other leg kinds are
        // dropped, and distinct() merges repeats.
        val symbols = contract.legs
            .mapNotNull { it.contract as? Underlying ?: (it.contract as? Option)?.underlying }
            .distinct()

        // An empty combo or mixed underlyings fails here, before anything is fetched.
        require(symbols.size == 1) { "Invalid contract: $contract" }
        val symbol = symbols.first()

        val legs = contract.legs.map {
            async { LegLoader(it, catalog).invoke() }
        }.awaitAll()

        return Contract(
            0,
            symbol = symbol.tickerSymbol,
            secType = "BAG",
            exchange = "SMART",
            currency = "USD",
            legs = legs,
        )
    }
}

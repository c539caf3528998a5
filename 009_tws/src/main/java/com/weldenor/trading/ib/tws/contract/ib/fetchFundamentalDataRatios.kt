/*
 * Looks up the stock's contract details inside a connection opened for contract work. It then
 * requests market data and waits for the first fundamental-ratios string tick, parsing that tick's
 * value into FundamentalDataRatios.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.ib.tws.api.response.TickStringResponse
import com.weldenor.trading.ib.tws.api.type.FundamentalDataRatios
import com.weldenor.trading.ib.tws.api.type.TickType
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first

suspend fun TwsContractCatalog.fetchFundamentalDataRatios(
    stock: Stock
): FundamentalDataRatios = coroutineScope {
    useConnection(
        purpose = TwsPurpose.CONTRACTS,
    ) { con ->
        val ibContract = fetchContractDetails(stock)

        val fundamentalDataRatios = con
            .marketData(
                contract = ibContract,
                genericTicks = listOf("258"), // generic tick 258 delivers the fundamental ratios
            )
            .first {
                // first suspends until a matching tick arrives and then stops collecting the flow.
                // The cast below cannot fail, because only a TickStringResponse passes this check.
                it is TickStringResponse && it.tickType == TickType.FUNDAMENTAL_RATIOS
            } as TickStringResponse

        FundamentalDataRatios.parse(fundamentalDataRatios.value)
    }
}

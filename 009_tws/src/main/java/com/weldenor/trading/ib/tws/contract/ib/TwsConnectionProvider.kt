/*
 * Maps each connection purpose to a fixed connection: market data uses its own connection, which
 * defaults to the shared one, while contracts and positions share the first. release does nothing,
 * so acquired connections stay open.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.TwsConnection

class TwsConnectionProvider(
    private val conPositionContracts: TwsConnection,
    private val  conMarketData: TwsConnection = conPositionContracts,
) : ITwsConnectionProvider {

    override suspend fun acquire(purpose: TwsPurpose): TwsConnection =
        when(purpose) {
            TwsPurpose.MARKET_DATA -> conMarketData
            TwsPurpose.CONTRACTS -> conPositionContracts
            TwsPurpose.ORDER_POSITIONS -> conPositionContracts
        }

    override suspend fun release(connection: TwsConnection) {}



}

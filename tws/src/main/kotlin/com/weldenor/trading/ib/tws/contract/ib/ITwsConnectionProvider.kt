package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.TwsConnection

/** Hands out a TWS connection for a purpose (contracts, market data, orders and positions) and takes it back. */
interface ITwsConnectionProvider {

    suspend fun acquire(purpose: TwsPurpose): TwsConnection

    suspend fun release(connection: TwsConnection)

    /** Runs [block] on a connection for [purpose] and releases the connection afterwards, also on failure. */
    suspend fun <RESULT> withConnection(
        purpose: TwsPurpose,
        block: suspend (TwsConnection) -> RESULT,
    ): RESULT {
        val connection = acquire(purpose)
        try {
            return block(connection)
        } finally {
            // Runs even when block throws or the caller is cancelled, so a failed or cancelled
            // request never keeps the connection.
            release(connection)
        }
    }
}

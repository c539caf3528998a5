package com.weldenor.trading.common.desk

import com.weldenor.trading.common.contract.IContractCatalog
import com.weldenor.trading.common.contract.IPriceManager

/**
 * The market data and contracts that one connection ([source]) offers. [healthy] is a snapshot: the
 * session was serving when this value was built; [Connections.markets] builds a new one on every phase
 * change.
 */
data class Market(
    val source: ConnectionKey,
    val prices: IPriceManager,
    val catalog: IContractCatalog,
    val healthy: Boolean,
)

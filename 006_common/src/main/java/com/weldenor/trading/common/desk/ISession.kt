/*
 * Defines a closable session whose connect and disconnect suspend, while phase, accounts and
 * events are observed as flows. The catalog, price, order and portfolio managers are nullable, so
 * callers must check for null before use.
 */
package com.weldenor.trading.common.desk

import com.weldenor.trading.common.contract.IContractCatalog
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.IPortfolioManager
import com.weldenor.trading.common.contract.IPriceManager
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface ISession : AutoCloseable {

    val label: String

    /**
     * As a StateFlow, it always holds a current phase, which new collectors receive at once.
     */
    val phase: StateFlow<SessionPhase>

    val events: SharedFlow<SessionEvent>

    val accounts: StateFlow<List<SessionAccount>>

    suspend fun connect()

    suspend fun disconnect()

    val catalog: IContractCatalog?

    val prices: IPriceManager?

    val orders: IOrderManager?

    val portfolio: IPortfolioManager?
}

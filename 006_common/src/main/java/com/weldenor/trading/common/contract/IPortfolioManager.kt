package com.weldenor.trading.common.contract

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow

/**
 * Only reads (positions, executions, balance, PnL); orders are placed through IOrderManager.
 */
interface IPortfolioManager {
    /**
     * Get positions of [accountId] for all supported contracts.
     */
    suspend fun getPositions(accountId: String? = null): List<Position>

    /** The executions of the account from [from] to [to] (both optional, inclusive), oldest first. */
    suspend fun getExecutions(accountId: String? = null, from: Instant? = null, to: Instant? = null): List<Execution> =
        throw UnsupportedOperationException("Executions not supported by ${this::class.simpleName}")

    /** The balance of the account. */
    suspend fun getBalance(accountId: String? = null): AccountBalance =
        throw UnsupportedOperationException("Balance not supported by ${this::class.simpleName}")

    /** The account's profit and loss, live. */
    fun pnlFlow(accountId: String? = null, every: Duration = 30.seconds): Flow<PnlSnapshot> =
        throw UnsupportedOperationException("PnL not supported by ${this::class.simpleName}")
}

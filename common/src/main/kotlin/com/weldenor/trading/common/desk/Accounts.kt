package com.weldenor.trading.common.desk

import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.IPortfolioManager

/**
 * A desired account: its [key], its broker account [number], the connection it trades through
 * ([tradingVia], null for a quotes-only account) and the one it takes quotes from ([quotesVia]).
 */
data class AccountConfig(
    val key: AccountKey,
    val number: String?,
    val tradingVia: ConnectionKey?,
    val quotesVia: ConnectionKey?,
    val isPaper: Boolean = false,
    val nickname: String? = null,
)

/** An account as a session reports it: its [id] and whether it is a simulated (paper) account. */
data class ReportedAccount(
    val id: String,
    val simulated: Boolean = false,
)

/**
 * A configured account with what its trading connection offers right now; [portfolio] and [orders] are
 * null while that connection is not serving.
 */
data class Account(
    val config: AccountConfig,
    val portfolio: IPortfolioManager?,
    val orders: IOrderManager?,
) {
    val ref: AccountKey get() = config.key
    val number: String? get() = config.number
    val isPaper: Boolean get() = config.isPaper
    /**
     * Health follows the portfolio only. It is null unless the trading session is serving, so a
     * quotes-only account is never healthy here even while its quotes flow.
     */
    val healthy: Boolean get() = portfolio != null
}

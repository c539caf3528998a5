/*
 * Declares the data operations that callers use, plus a process-wide holder for the
 * implementation. The app assigns impl once it has started. Callers fetch it through require,
 * which throws McpToolException until then.
 */
package com.weldenor.trading.lot.mcp.data

/** Daten-Implementierung, die die App bereitstellt. */
interface McpDataSource {
    /**
     * Nullable return types let an implementation report no result as null, which callers can tell
     * apart from an empty list.
     */
    suspend fun positions(accountNumber: String?): List<McpPosition>?
    suspend fun optionExpirations(symbol: String): List<McpOptionExpiration>?
    suspend fun optionStrikes(symbol: String, expiration: String, tradingClass: String): List<String>?
    suspend fun contractPrice(symbol: String): McpContractPrice?
    suspend fun optionPriceWithGreeks(symbol: String): McpOptionPrice?
    suspend fun createOrder(orderText: String, accountNumber: String?): McpOrderPlacement?
    suspend fun accounts(): List<McpAccount>

    // Journal / Verlauf aus der Datenbank.
    suspend fun strategies(includeArchived: Boolean): List<McpStrategy>
    suspend fun trades(state: String?, strategy: String?, nameFilter: String?, limit: Int): List<McpTrade>
    /**
     * Unlike the nullable lookups above, tradeDetail and dbPositions return non-null values.
     */
    suspend fun tradeDetail(trade: String): McpTradeDetail
    suspend fun executions(
        trade: String?, account: String?, symbol: String?, from: String?, to: String?, limit: Int,
    ): List<McpExecution>
    suspend fun dbOrders(trade: String?, account: String?, status: String?, limit: Int): List<McpDbOrder>
    suspend fun dbPositions(account: String?, symbol: String?): McpDbPositions

    companion object {
        /** Wird gesetzt, sobald die App gestartet ist. */
        var impl: McpDataSource? = null

        /**
         * While impl is still null, this throws McpToolException with a wait-and-retry message;
         * otherwise it returns the current impl.
         */
        fun require(): McpDataSource =
            impl ?: throw McpToolException("Die Lab-of-Trades-App ist noch nicht vollständig gestartet. Bitte kurz warten und erneut versuchen.")
    }
}

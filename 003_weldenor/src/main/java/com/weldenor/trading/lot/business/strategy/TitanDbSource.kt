/*
 * Loads one account's titan-strategy executions and open orders from the database and turns them
 * into position and order value objects. Executions are grouped by symbol and currency, with USD
 * used when the currency is null. Each group's sizes are summed, and groups whose total is zero
 * are dropped. Each open order's stored text is parsed into an order tree, and it is kept only if
 * its first order's first leg is a Stock.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.OrderTextParser
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.business.entity.OrderDB
import com.weldenor.trading.lot.business.entity.query.QExecutionDB
import com.weldenor.trading.lot.business.entity.query.QOrderDB

import me.alllex.parsus.parser.ParsedValue

/**
 * Reads the positions and open orders of the titan strategy from the database.
 */
object TitanDbSource {
    /**
     * Both queries filter on this strategy ident.
     */
    private const val TITAN_STRATEGY_IDENT = "titan"

    /**
     * Loads the net stock positions (from the executions) and the open orders (neither filled nor canceled)
     * of the titan strategy for the given account.
     */
    fun load(accountId: String): Pair<List<TitanTwsPosition>, List<TitanTwsOrder>> {
        val executions = QExecutionDB()
            .account.accountNbr.eq(accountId)
            .trade.strategy.ident.eq(TITAN_STRATEGY_IDENT)
            .findList()
        val positions =
            executions
                .filter { it.multiplier == XBigNum.ONE }
                .groupBy { Pair(it.symbol, it.currency ?: "USD") }
                .mapNotNull { (symbolCurrency, executions) ->
                    val (symbol, currency) = symbolCurrency
                    // If Stock construction throws, that whole group is skipped instead of failing
                    // the load.
                    val stock = runCatching { Stock(symbol, currency) }.getOrNull()
                        ?: return@mapNotNull null
                    // Sizes are summed as stored. For example, 100 and -40 give 60, and a group
                    // totalling zero is removed below.
                    val size = executions.fold(XBigNum.ZERO) { acc, v -> acc + v.size }
                    // The asset key uses the grouping currency, so ticker ABC in EUR gives
                    // ABC_STK_EUR.
                    TitanTwsPosition(
                        stock.symbol,
                        "${stock.tickerSymbol}_STK_${currency}",
                        size
                    )
                }
                .filter { it.size != XBigNum.ZERO }

        // An order counts as open when both filled and canceled are null. Here account is compared
        // directly, not through accountNbr.
        val orders = QOrderDB()
            .filled.isNull()
            .canceled.isNull()
            .trade.strategy.ident.eq(TITAN_STRATEGY_IDENT)
            .account.eq(accountId)
            .findList()
            .mapNotNull { toTitanTwsOrder(it) }

        return positions to orders
    }

    /**
     * Returns null on a parse failure, an empty tree, an order without legs, or a first leg that
     * is not a Stock.
     */
    private fun toTitanTwsOrder(orderDb: OrderDB): TitanTwsOrder? {
        val order = parseOrderTreeOrNull(orderDb.content)?.allOrders()
            ?.firstOrNull()
            ?.takeIf { it.legs.isNotEmpty() }
            ?: return null
        val stock = order.legs.first().contract as? Stock ?: return null
        return TitanTwsOrder(
            orderId = orderDb.ident.hashCode(),
            symbol = stock.symbol,
            assetKey = "${stock.tickerSymbol}_STK_${stock.currency}",
            size = order.quantity,
            type = when (order.orderType) {
                is OrderType.Market -> TitanOrderType.MKT
                is OrderType.Limit -> TitanOrderType.LMT
                else -> null
            },
            limitPrice = (order.orderType as? OrderType.Limit)?.limitPrice
        )
    }

    /**
     * Any result other than ParsedValue is treated as a failed parse and yields null.
     */
    private fun parseOrderTreeOrNull(text: String): OrderTree? {
        val result = OrderTextParser.parse(text)
        return (result as? ParsedValue)?.value as OrderTree?
    }
}

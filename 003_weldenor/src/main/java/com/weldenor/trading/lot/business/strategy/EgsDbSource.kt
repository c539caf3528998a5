/*
 * Loads, for one account, the open stock positions and the still-live orders that belong to
 * strategies whose ident is "titan", and returns them as a pair. Positions come from the lot
 * repository. Open lots are grouped by symbol and currency and summed into net sizes. Orders come
 * from order rows with no fill, cancel or missing time, each decoded from its stored content.
 * Contracts that are not stocks are dropped on both paths.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.business.entity.OrderDB
import com.weldenor.trading.lot.business.entity.query.QOrderDB
import com.weldenor.trading.lot.business.entity.query.QStrategyDB
import com.weldenor.trading.lot.business.pnl.service.LotRepository
import com.weldenor.trading.lot.business.pnl.service.PnlQuery

import io.ebean.ProfileLocation
import io.ebean.bean.EnhancedTransactional

/**
 * Loads the titan strategy's open stock positions and live orders for an account from the database.
 */
object EgsDbSource : EnhancedTransactional {

    private const val TITAN_STRATEGY_IDENT = "titan"
    private val strategyProfileLocation = ProfileLocation.create()
    private val orderProfileLocation = ProfileLocation.create()

    /** titan positions + titan-owned live orders for the account. */
    fun load(accountId: String): Pair<List<EgsTwsPosition>, List<EgsTwsOrder>> {
        // Collects the uuid of every strategy row with this ident; the set removes duplicates.
        val titanStrategies =
            QStrategyDB()
                .setProfileLocation(strategyProfileLocation)
                .ident
                .eq(TITAN_STRATEGY_IDENT)
                .findList()
                .mapTo(HashSet()) { it.uuid }

        // With no matching strategy the lot query is skipped and positions are empty.
        val positions = if (titanStrategies.isEmpty()) emptyList() else {
            val accounts = setOf(accountId)
            val query = PnlQuery(strategies = titanStrategies, accounts = accounts)
            val book = LotRepository.lots(query)
            book.lots
                .filter { it.isOpen }
                .mapNotNull { lot -> (book.contractOf(lot.symbol) as? Stock)?.let { it to lot } }
                .groupBy { (stock, lot) ->
                    val currency = lot.currency.ifBlank { stock.currency }
                    // The key uses the lot's currency, or the contract's when the lot's is blank,
                    // so a blank lot and a "USD" lot of a USD stock share one key.
                    stock.symbol to currency
                }
                .map { (key, stockLots) ->
                    val (symbol, currency) = key
                    // groupBy never yields an empty group, so first() is safe; the first lot's
                    // contract stands for the key.
                    val stock = stockLots.first().first
                    // Adds up lot quantities, e.g. lots of 100 and 50 give 150.
                    val net = stockLots.fold(XBigNum.ZERO) { acc, (_, lot) -> acc + lot.quantity }
                    // Groups whose sum is zero are removed right after mapping.
                    EgsTwsPosition(
                        symbol = symbol,
                        assetKey = "${stock.tickerSymbol}_STK_$currency",
                        size = net,
                    )
                }
                .filter { it.size != XBigNum.ZERO }
        }

        // Rows whose content cannot be turned into an order are left out.
        val orders =
            QOrderDB()
                .setProfileLocation(orderProfileLocation)
                // Live orders: not filled, not canceled and not missing.
                .filled.isNull()
                .canceled.isNull()
                .missingSince.isNull()
                .trade
                .strategy
                .ident
                .eq(TITAN_STRATEGY_IDENT)
                .account
                .eq(accountId)
                .findList()
                .mapNotNull(::toEgsTwsOrder)

        return positions to orders
    }

    /** Map a database order into [EgsTwsOrder]. Returns null when the order tree is unparseable or
     * has no usable leg. */
    private fun toEgsTwsOrder(orderDb: OrderDB): EgsTwsOrder? {
        // Only the first order of the tree and its first leg are used.
        val tree = parseOrderTreeOrNull(orderDb.getContent()) ?: return null
        val order = tree.allOrders()?.firstOrNull() ?: return null
        val leg = order.legs.firstOrNull()
        val stock = leg?.contract as? Stock ?: return null
        // The id gets a "db:" prefix; order types other than market or limit give a null type.
        return EgsTwsOrder(
            orderId = "db:${orderDb.ident}",
            symbol = stock.symbol,
            assetKey = "${stock.tickerSymbol}_STK_${stock.currency}",
            size = order.quantity,
            type =
                when (order.orderType) {
                    is OrderType.Market -> EgsOrderType.MKT
                    is OrderType.Limit -> EgsOrderType.LMT
                    else -> null
                },
            limitPrice = (order.orderType as? OrderType.Limit)?.limitPrice,
        )
    }
}

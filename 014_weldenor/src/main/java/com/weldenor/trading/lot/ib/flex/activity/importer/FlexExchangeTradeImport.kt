/*
 * Imports one Flex trade as an exchange-trade execution row, keyed by account, a fixed transaction
 * type and execution id. Cash trades are skipped and yield null. Otherwise the method resolves two
 * FX rates, finds or creates the row, and raises a created event for a new row or an updated event
 * listing changed attribute names. It then copies every field from the trade, saves, and returns
 * the row as the result of the collectEvents block.
 */
package com.weldenor.trading.lot.ib.flex.activity.importer

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.conversion.ConversionManager
import com.weldenor.trading.lot.business.entity.IbFlexExecutionDB
import com.weldenor.trading.lot.business.entity.query.QIbFlexExecutionDB
import com.weldenor.trading.lot.business.event.IbFlexExecutionCreatedEvent
import com.weldenor.trading.lot.business.event.IbFlexExecutionUpdatedEvent
import com.weldenor.trading.lot.common.event.collectEvents
import com.weldenor.trading.lot.ib.flex.activity.xml.Trade

import io.ebean.DB

import mu.KotlinLogging

class FlexExchangeTradeImport(
    val trade: Trade,
    val symbol: String,
    val accountCurrency: String,
) {

    fun execute(): IbFlexExecutionDB? =
        collectEvents {
            // Only the asset category "CASH" is skipped; the labelled return leaves the
            // collectEvents block, so execute returns null and nothing is queried or saved.
            if (trade.assetCategory == "CASH") {
                logger.debug("Ignoring cash trade: {}", trade)
                return@collectEvents null
            }
            // The transaction type in this query must match the one set on a new row below, or a
            // re-import of the same execution would miss the row and create another.
            var entity =
                QIbFlexExecutionDB()
                    .accountId.eq(trade.accountId)
                    .transactionType.eq("IB_TRADE_TYPE_EXCHANGE_TRADE")
                    .execId.eq(trade.ibExecID)
                    .findOne()

            val fxRatePriceAccount: XBigNum = trade.fxRateToBase
            // Commission in a currency other than the trade's needs its own conversion rate
            val fxRateCommissionAccount =
                if (trade.ibCommissionCurrency == trade.currency) {
                    trade.fxRateToBase
                } else {
                    // Example: a USD trade with a EUR commission and a CHF account currency asks
                    // for the EUR to CHF rate on the trade date, while a USD commission reuses
                    // fxRateToBase.
                    ConversionManager.getRate(trade.ibCommissionCurrency, accountCurrency, trade.tradeDate)
                }

            if (entity == null) {
                entity = IbFlexExecutionDB()
                entity.accountId = trade.accountId
                entity.transactionType = "IB_TRADE_TYPE_EXCHANGE_TRADE"
                entity.execId = trade.ibExecID
                event(IbFlexExecutionCreatedEvent(entity))
            } else {
                // Report only the attributes that actually changed
                listOfNotNull(
                    "symbol".takeIf { entity.symbol != symbol },
                    "quantity".takeIf { entity.quantity != trade.quantity },
                    "multiplier".takeIf { entity.multiplier != trade.multiplier },
                    "price".takeIf { entity.price != trade.tradePrice.toMinScale() },
                    "ibCommission".takeIf { entity.ibCommission != trade.ibCommission },
                    "ibCommissionCurrency".takeIf { entity.ibCommissionCurrency != trade.ibCommissionCurrency },
                    "dateTime".takeIf { entity.dateTime != trade.dateTime },
                    "tradeDate".takeIf { entity.tradeDate != trade.tradeDate },
                    "reportDate".takeIf { entity.reportDate != trade.reportDate },
                    "netCash".takeIf { entity.netCash != trade.netCash },
                    "currency".takeIf { entity.currency != trade.currency },
                    "tradePrice".takeIf { entity.tradePrice != trade.tradePrice },
                    "tradeMoney".takeIf { entity.tradeMoney != trade.tradeMoney },
                    "proceeds".takeIf { entity.proceeds != trade.proceeds },
                    "cost".takeIf { entity.cost != trade.cost },
                    "buySell".takeIf { entity.buySell != trade.buySell },
                    "orderTime".takeIf { entity.orderTime != trade.orderTime },
                    "fxRatePrice".takeIf { entity.fxRatePrice != fxRatePriceAccount },
                    "fxRateCommission".takeIf { entity.fxRateCommission != fxRateCommissionAccount },
                ).takeIf { it.isNotEmpty() }?.let {
                    event(IbFlexExecutionUpdatedEvent(entity, it.toTypedArray()))
                }
            }

            // Fields are assigned only after the comparison above, so it sees the stored values;
            // the compared names and the assigned fields are the same nineteen and must stay in
            // step when one is added.
            entity.symbol = symbol
            entity.quantity = trade.quantity
            entity.multiplier = trade.multiplier
            // price stores the toMinScale form of tradePrice while tradePrice stores the raw
            // value; the change check applies the same toMinScale call, so both sides are compared
            // alike.
            entity.price = trade.tradePrice.toMinScale()
            entity.ibCommission = trade.ibCommission
            entity.ibCommissionCurrency = trade.ibCommissionCurrency
            entity.dateTime = trade.dateTime
            entity.tradeDate = trade.tradeDate
            entity.reportDate = trade.reportDate
            entity.currency = trade.currency
            entity.netCash = trade.netCash
            entity.fxRatePrice = fxRatePriceAccount
            entity.fxRateCommission = fxRateCommissionAccount
            entity.tradePrice = trade.tradePrice
            entity.tradeMoney = trade.tradeMoney
            entity.proceeds = trade.proceeds
            entity.cost = trade.cost
            entity.buySell = trade.buySell
            entity.orderTime = trade.orderTime
            DB.save(entity)
            entity
        }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}

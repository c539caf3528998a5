/*
 * Imports the one or two legs of a book trade as execution records, each keyed by account, a fixed
 * book-trade type and an id built from contract id and trade date. Leg 1 is found or created,
 * diffed against the incoming trade, overwritten field by field, given a settlement or a
 * settlement group, then saved with its associated executions. Leg 2 takes the same path only when
 * it has a trade and the second option event is not a cash settlement, and it takes over leg 1's
 * group. All saves share one transaction committed at the end.
 */
package com.weldenor.trading.lot.ib.flex.activity.importer

import com.weldenor.trading.lot.business.cmd.ext.updateExecution
import com.weldenor.trading.lot.business.conversion.ConversionManager
import com.weldenor.trading.lot.business.entity.IbFlexExecutionDB
import com.weldenor.trading.lot.business.entity.query.QIbFlexExecutionDB
import com.weldenor.trading.lot.business.event.IbFlexExecutionCreatedEvent
import com.weldenor.trading.lot.business.event.IbFlexExecutionUpdatedEvent
import com.weldenor.trading.lot.common.event.collectEvents
import com.weldenor.trading.lot.ib.flex.activity.xml.OptionEAE
import com.weldenor.trading.lot.ib.flex.activity.xml.Trade

import io.ebean.DB

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import mu.KLogger
import mu.KotlinLogging

/**
 * Parameters ending in 1 describe the first leg and those ending in 2 the second; accountCurrency
 * is the target of the commission rate lookup when commission and trade currencies differ.
 */
@OptIn(ExperimentalUuidApi::class)
class FlexBookTradeImport(
    val oeae1 : OptionEAE, val trade1 : Trade?, val symbol1 : String?, val underlying1 : String?,
    val oeae2 : OptionEAE?, val trade2 : Trade?, val symbol2 : String?, val underlying2 : String?,
    val accountCurrency : String
) {
    companion object {
        private val logger : KLogger = KotlinLogging.logger {}
    }

    /**
     * Events raised through event(...) in this block are gathered by collectEvents; the result is
     * leg 1's execution, or null when trade1 is null, in which case nothing is looked up or
     * raised.
     */
    fun execute() : IbFlexExecutionDB? = collectEvents {
        // use closes the transaction on every exit, including the early null return and any
        // exception, and only the commit near the end makes the saves permanent.
        DB.beginTransaction().use { tx ->
            if (trade1 == null) {
                //book trade leg 1 does not exist
                return@collectEvents null
            }

            // Lookup key for leg 1: execId is conid, a space and tradeDate, e.g. conid 12345 on
            // trade date D gives "12345 D"; findOne expects at most one row for this account, type
            // and execId.
            val execution1 = QIbFlexExecutionDB()
                .accountId.eq(trade1.accountId)
                .transactionType.eq("IB_TRADE_TYPE_BOOK_TRADE")
                .execId.eq("${trade1.conid} ${trade1.tradeDate}")
                .findOne()

            // When commission and trade currency match, e.g. both USD, the trade's fxRateToBase is
            // reused; otherwise ConversionManager supplies the rate from the commission currency
            // to accountCurrency on the trade date.
            val fxRateCommission1Account = if (trade1.ibCommissionCurrency == trade1.currency) trade1.fxRateToBase else ConversionManager.getRate(trade1.ibCommissionCurrency, accountCurrency, trade1.tradeDate)
            // The price rate is always the trade's own fxRateToBase, with no conversion lookup.
            val fxRatePrice1Account = trade1.fxRateToBase

            // A new record gets only its key fields here and its created event at once; every
            // other field is filled by the assignments below.
            val e1 = if (execution1 == null) {
                // no execution yet. import
                IbFlexExecutionDB().also {
                    it.accountId = trade1.accountId
                    it.transactionType = "IB_TRADE_TYPE_BOOK_TRADE"
                    it.execId = "${trade1.conid} ${trade1.tradeDate}"
                    event(IbFlexExecutionCreatedEvent(it))
                }
            } else {
                // book trade execution already exists. update.
                val changedAttributes = listOfNotNull(
                    "symbol".takeIf { execution1.symbol != symbol1 },
                    "quantity".takeIf { execution1.quantity != trade1.quantity },
                    "multiplier".takeIf { execution1.multiplier != trade1.multiplier },
                    "price".takeIf { execution1.price != trade1.tradePrice.toMinScale() },
                    "ibCommission".takeIf { execution1.ibCommission != trade1.ibCommission },
                    "ibCommissionCurrency".takeIf { execution1.ibCommissionCurrency != trade1.ibCommissionCurrency },
                    "dateTime".takeIf { execution1.dateTime != trade1.dateTime },
                    "tradeDate".takeIf { execution1.tradeDate != trade1.tradeDate },
                    "reportDate".takeIf { execution1.reportDate != trade1.reportDate },
                    "currency".takeIf { execution1.currency != trade1.currency },
                    "netCash".takeIf { execution1.netCash != trade1.netCash },
                    "tradePrice".takeIf { execution1.tradePrice != trade1.tradePrice },
                    "tradeMoney".takeIf { execution1.tradeMoney != trade1.tradeMoney },
                    "proceeds".takeIf { execution1.proceeds != trade1.proceeds },
                    "cost".takeIf { execution1.cost != trade1.cost },
                    "buySell".takeIf { execution1.buySell != trade1.buySell },
                    "orderTime".takeIf { execution1.orderTime != trade1.orderTime },
                    "fxRatePrice".takeIf { execution1.fxRatePrice != fxRatePrice1Account },
                    "fxRateCommission".takeIf { execution1.fxRateCommission != fxRateCommission1Account }
                ).toTypedArray()
                // The diff above compares stored values with incoming ones before they are
                // overwritten, so it must stay ahead of the assignments; the updated event carries
                // the names of the differing fields and is skipped when none differ.
                if (changedAttributes.isNotEmpty()) {
                    event(IbFlexExecutionUpdatedEvent(execution1, changedAttributes))
                }
                // Reusing the stored record keeps fields this import does not always assign, such
                // as an earlier settlement group.
                execution1
            }

            //set all attributes
            e1.symbol = symbol1
            e1.quantity = trade1.quantity
            e1.multiplier = trade1.multiplier
            // price holds tradePrice reduced by toMinScale while tradePrice keeps the raw value;
            // the diff compares price against the same reduced form, so an unchanged price is not
            // reported.
            e1.price = trade1.tradePrice.toMinScale()
            e1.ibCommission = trade1.ibCommission
            e1.ibCommissionCurrency = trade1.ibCommissionCurrency
            e1.dateTime = trade1.dateTime
            e1.tradeDate = trade1.tradeDate
            e1.reportDate = trade1.reportDate
            e1.currency = trade1.currency
            e1.netCash = trade1.netCash
            e1.tradePrice = trade1.tradePrice
            e1.tradeMoney = trade1.tradeMoney
            e1.proceeds = trade1.proceeds
            e1.cost = trade1.cost
            e1.buySell = trade1.buySell
            e1.orderTime = trade1.orderTime
            e1.fxRatePrice = fxRatePrice1Account
            e1.fxRateCommission = fxRateCommission1Account

            // A cash settlement on the second option event fills settlement from its proceeds at
            // minimal scale, whether or not trade2 exists.
            if (oeae2 != null && oeae2.transactionType == "Cash Settlement") {
                //value given, even if an execution may not exist
                e1.settlement = oeae2.proceeds.toMinScale()
            }

            // A null oeae2 counts as no cash settlement, so trade2 present with oeae2 null still
            // gets a group; an existing group is kept and only a missing one gets a fresh random
            // UUID.
            if (trade2 != null && oeae2?.transactionType != "Cash Settlement") {
                //an execution on the other end of the book trade and no settlement
                e1.settlementGroup = e1.settlementGroup ?: Uuid.random().toString()
            }

            //create or update execution and execution association
            e1.associations.forEach {
                // Each association refreshes its execution, and that execution, when present, is
                // saved before e1 itself.
                it.updateExecution()
                it.execution?.also {e -> DB.save(e) }
            }

            DB.save(e1)

            // Same condition as the group assignment above, so leg 2 is handled only when leg 1
            // has a settlement group to share.
            if (trade2 != null && oeae2?.transactionType != "Cash Settlement") {
                //there is nothing to do if a settlement is admitted
                val execution2 = QIbFlexExecutionDB()
                    .accountId.eq(trade2.accountId)
                    .transactionType.eq("IB_TRADE_TYPE_BOOK_TRADE")
                    .execId.eq("${trade2.conid} ${trade2.tradeDate}")
                    .findOne()
                // Same rate choice as for leg 1, using trade2's currencies and trade date.
                val fxRateCommission2Account = if (trade2.ibCommissionCurrency == trade2.currency) trade2.fxRateToBase else ConversionManager.getRate(trade2.ibCommissionCurrency, accountCurrency, trade2.tradeDate)
                val fxRatePrice2Account = trade2.fxRateToBase

                // Leg 2 is created or reused exactly as leg 1, with its created or updated event
                // raised the same way.
                val e2 = if (execution2 == null) {
                    // no execution yet. import
                    IbFlexExecutionDB().also {
                        it.accountId = trade2.accountId
                        it.transactionType = "IB_TRADE_TYPE_BOOK_TRADE"
                        it.execId = "${trade2.conid} ${trade2.tradeDate}"
                        event(IbFlexExecutionCreatedEvent(it))
                    }
                } else {
                    // book trade execution already exists. update.
                    val changedAttributes = listOfNotNull(
                        "symbol".takeIf { execution2.symbol != symbol2 },
                        "quantity".takeIf { execution2.quantity != trade2.quantity },
                        "multiplier".takeIf { execution2.multiplier != trade2.multiplier },
                        "price".takeIf { execution2.price != trade2.tradePrice.toMinScale() },
                        "ibCommission".takeIf { execution2.ibCommission != trade2.ibCommission },
                        "ibCommissionCurrency".takeIf { execution2.ibCommissionCurrency != trade2.ibCommissionCurrency },
                        "dateTime".takeIf { execution2.dateTime != trade2.dateTime },
                        "tradeDate".takeIf { execution2.tradeDate != trade2.tradeDate },
                        "reportDate".takeIf { execution2.reportDate != trade2.reportDate },
                        "currency".takeIf { execution2.currency != trade2.currency },
                        "netCash".takeIf { execution2.netCash != trade2.netCash },
                        "tradePrice".takeIf { execution2.tradePrice != trade2.tradePrice },
                        "tradeMoney".takeIf { execution2.tradeMoney != trade2.tradeMoney },
                        "proceeds".takeIf { execution2.proceeds != trade2.proceeds },
                        "cost".takeIf { execution2.cost != trade2.cost },
                        "buySell".takeIf { execution2.buySell != trade2.buySell },
                        "orderTime".takeIf { execution2.orderTime != trade2.orderTime },
                        "fxRatePrice".takeIf { execution2.fxRatePrice != fxRatePrice2Account },
                        "fxRateCommission".takeIf { execution2.fxRateCommission != fxRateCommission2Account }
                    ).toTypedArray()
                    if (changedAttributes.isNotEmpty()) {
                        event(IbFlexExecutionUpdatedEvent(execution2,changedAttributes))
                    }
                    execution2
                }

                //set all attributes
                e2.symbol = symbol2
                e2.quantity = trade2.quantity
                e2.multiplier = trade2.multiplier
                e2.price = trade2.tradePrice.toMinScale()
                e2.ibCommission = trade2.ibCommission
                e2.ibCommissionCurrency = trade2.ibCommissionCurrency
                e2.dateTime = trade2.dateTime
                e2.tradeDate = trade2.tradeDate
                e2.reportDate = trade2.reportDate
                e2.currency = trade2.currency
                e2.netCash = trade2.netCash
                e2.tradePrice = trade2.tradePrice
                e2.tradeMoney = trade2.tradeMoney
                e2.proceeds = trade2.proceeds
                e2.cost = trade2.cost
                e2.buySell = trade2.buySell
                e2.orderTime = trade2.orderTime
                e2.fxRatePrice = fxRatePrice2Account
                e2.fxRateCommission = fxRateCommission2Account

                //set settlement group
                e2.settlementGroup = e1.settlementGroup

                // By now e2 carries leg 1's settlement group, replacing any group it had, so both
                // legs end up with one shared value.
                e2.associations.forEach {
                    it.updateExecution()
                    it.execution?.also {e -> DB.save(e) }
                }

                // Saved after its associations, in the same order as leg 1.
                DB.save(e2)
            }

            // Commits both legs and all association executions together; if anything above throws,
            // use closes the transaction without this commit.
            tx.commit()

            // Only leg 1 is returned, even when leg 2 was saved.
            return@collectEvents e1
        }
    }
}

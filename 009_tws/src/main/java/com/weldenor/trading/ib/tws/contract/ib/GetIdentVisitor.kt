/*
 * Maps each contract kind to its identity record by visiting it: futures, indexes, options,
 * stocks, combos and CFDs each become the matching Ident type built from their fields. Options and
 * combos recurse through the extension functions in GetIdentVisitorKt, an option through its
 * underlying and a combo through each leg, so nested contracts turn into nested idents.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.Cfd
import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.contract.ContractVisitor
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Leg
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.ib.tws.contract.cache.ident.CfdIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.ComboIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.ContractIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.IndexIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.OptionIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.StockIdent

internal class GetIdentVisitor : ContractVisitor<ContractIdent> {
    /**
     * A future's root symbol and exchange come from its family, and the exchange is stored as its
     * name string rather than the exchange value itself.
     */
    override fun visit(future: Future) = FutureIdent(
        rootSymbol = future.family.rootSymbol,
        month = future.month,
        year = future.year,
        exchange = future.family.exchange.name,
        currency = future.currency
    )
    override fun visit(index: Index) = IndexIdent(
        tickerSymbol = index.tickerSymbol,
        currency = index.currency
    )
    override fun visit(option: Option) = OptionIdent(
        underlying = option.underlying.getUnderlyingIdent(),
        tradingClass = option.tradingClass,
        expiration = option.expiration,
        strike = option.strike,
        right = option.right
    )
    override fun visit(stock: Stock) = StockIdent(
        tickerSymbol = stock.tickerSymbol,
        currency = stock.currency
    )
    /**
     * map keeps the legs in list order, and each leg contributes its quantity plus the ident of
     * its own contract.
     */
    override fun visit(combo: Combo): ContractIdent = ComboIdent(legs = combo.legs.map(Leg::getIdent))
    override fun visit(cfd: Cfd) = CfdIdent(
        tickerSymbol = cfd.tickerSymbol,
        currency = cfd.currency
    )
}

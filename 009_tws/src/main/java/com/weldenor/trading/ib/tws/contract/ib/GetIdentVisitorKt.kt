/*
 * Extension functions that give contracts and their parts an identity record. getIdent on any
 * Contract runs a new GetIdentVisitor, and the typed getters cast that result to the expected
 * Ident class, so they throw ClassCastException if the visitor returns a different type. Leg and
 * FutureFamily idents are built directly from their fields without the visitor.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.Cfd
import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.FutureFamily
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Leg
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.ib.tws.contract.cache.ident.CfdIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.ComboIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.ContractIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureFamilyIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.IndexIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.LegIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.OptionIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.StockIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent

/**
 * A new visitor is made on each call; the visitor holds no state, so this costs one small
 * allocation.
 */
fun Contract.getIdent() : ContractIdent = visit(GetIdentVisitor())

fun Future.getFutureIdent() = getIdent() as FutureIdent
fun Index.getIndexIdent() = getIdent() as IndexIdent
fun Option.getOptionIdent() = getIdent() as OptionIdent
fun Leg.getIdent() = LegIdent(
    quantity = quantity,
    contract = contract.getIdent()
)
fun Combo.getComboIdent() = getIdent() as ComboIdent
fun Stock.getStockIdent() = getIdent() as StockIdent
fun Cfd.getCfdIdent() = getIdent() as CfdIdent
/**
 * Used for option underlyings; the cast fails if the underlying's ident is not an UnderlyingIdent.
 */
fun Underlying.getUnderlyingIdent() = getIdent() as UnderlyingIdent

fun FutureFamily.getIdent() = FutureFamilyIdent(
    rootSymbol = rootSymbol,
    exchange = exchange.name,
    currency = currency
)

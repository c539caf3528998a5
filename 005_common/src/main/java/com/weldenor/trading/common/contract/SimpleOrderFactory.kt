/*
 * Builds an Order from the values captured at construction, working as a function from an optional
 * parent Contract to an Order. The factory's own contract c wins; the parent's contract is used
 * only when c is null. If both are null, error throws IllegalStateException.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum

/**
 * Erzeugt eine Order; fehlt der eigene Contract, wird der des Parents verwendet.
 */
internal class SimpleOrderFactory(
    private val c: Contract?,
    private val signedQty: XBigNum,
    private val ot: OrderType,
    private val tifVal: TimeInForce,
    private val ex: String,
    private val th: TradingHours,
    private val r: String,
    private val conds: List<OrderCondition>
) : (Contract?) -> Order {
    /**
     * Example: with c null and a Combo from the parent, the Order is placed on that Combo; with c
     * set, the parent is ignored.
     */
    override fun invoke(parentContract: Contract?): Order {
        // Nutze den übergebenen Contract oder geerbten vom Parent
        val effectiveContract: Contract = c ?: parentContract
            ?: error("Kein Contract angegeben und kein Parent zum Erben vorhanden")

        return when (effectiveContract) {
            is Combo -> Order(contract = effectiveContract, signedQty = signedQty, ot = ot, tifVal = tifVal, ex = ex, th = th, r = r, conds = conds)
            else -> Order(contract = effectiveContract, signedQty = signedQty, ot = ot, tifVal = tifVal, ex = ex, th = th, r = r, conds = conds)
        }
    }
}

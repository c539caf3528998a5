/*
 * Calls reconcile with held positions, no open orders, a Folio model built by folio, a capital
 * factor and a New York local time. Each test then checks the status and actions of the row for
 * one symbol. The cases are a holding equal to the model, a holding above it, a model order on a
 * stock not held, and a model position not yet held.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.egs.common.Folio
import com.weldenor.trading.lot.egs.common.Order
import com.weldenor.trading.lot.egs.common.Position

import kotlin.test.Test
import kotlin.test.assertEquals

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

/** EGS reconciliation of the model portfolio (Musterdepot) against the account's positions and open orders. */
class EgsReconciliationTest {

    /**
     * Rows carry symbols, so held and rowOf convert these keys with assetKeyToSymbol.
     */
    private val aapl = "AAPL_STK_USD"
    private val msft = "MSFT_STK_USD"

    // Monday 2026-03-02, inside regular trading hours (09:30-16:00 New York) and before the open.
    private val rth = LocalDateTime(2026, 3, 2, 11, 0)
    private val preOpen = LocalDateTime(2026, 3, 2, 8, 0)

    /**
     * lastclose 2026-02-27 is the Friday before rth, and uptodate is true in every case.
     */
    private fun folio(positions: Map<String, Position> = emptyMap(), orders: Map<String, Order> = emptyMap()) =
        Folio(lastclose = LocalDate(2026, 2, 27), positions = positions, orders = orders, uptodate = true)

    /**
     * The size is turned into an XBigNum, which is the type the expected Close size uses.
     */
    private fun held(assetKey: String, size: Int) =
        EgsTwsPosition(assetKeyToSymbol(assetKey), assetKey, size.toXBigNum())

    /**
     * single fails unless exactly one row has the symbol for this key.
     */
    private fun rowOf(rows: List<EgsRow>, assetKey: String) = rows.single { it.symbol == assetKeyToSymbol(assetKey) }

    @Test
    fun `a position held as in the model is in sync and needs nothing`() {
        // Model 100 against 100 held leaves no difference: SYNCHRON with no actions.
        val rows = reconcile(null, listOf(held(aapl, 100)), emptyList(), folio(mapOf(aapl to Position(amount = 100.0))), 1.0, rth)
        val row = rowOf(rows, aapl)
        assertEquals(EgsRowStatus.SYNCHRON, row.status)
        assertEquals(emptyList(), row.actions)
    }

    @Test
    fun `more held than the model is closed down to the model at market in regular hours`() {
        // 150 held against a model of 100 gives a Close of -50 that carries the model position's
        // strategyId 7. rth lies inside regular hours.
        val rows = reconcile(null, listOf(held(aapl, 150)), emptyList(), folio(mapOf(aapl to Position(amount = 100.0, strategyId = 7))), 1.0, rth)
        val row = rowOf(rows, aapl)
        assertEquals(EgsRowStatus.ZU_VIEL, row.status)
        assertEquals(listOf<EgsAction>(EgsAction.Close(aapl, (-50).toXBigNum(), 7)), row.actions)
    }

    @Test
    fun `a model order on an unheld stock is opened, scaled by the capital factor`() {
        // A model order of 20 with a capital factor of 2.0 gives an Open of 40, and the MKT order
        // type is kept. The time used here is before the open.
        val rows = reconcile(null, emptyList(), emptyList(), folio(orders = mapOf(msft to Order(amount = 20.0, orderType = "MKT"))), 2.0, preOpen)
        val row = rowOf(rows, msft)
        assertEquals(EgsRowStatus.NEU_OEFFNEN, row.status)
        val open = row.actions.single() as EgsAction.Open
        assertEquals(40.toXBigNum(), open.size)
        assertEquals(EgsOrderType.MKT, open.type)
    }

    @Test
    fun `a model position not yet held is reported as not opened, without an order of its own`() {
        // A model position with no model order gets no Open: the status is NICHT_GEOEFFNET and the
        // action list is empty, unlike the order case above.
        val rows = reconcile(null, emptyList(), emptyList(), folio(mapOf(aapl to Position(amount = 100.0))), 1.0, rth)
        val row = rowOf(rows, aapl)
        assertEquals(EgsRowStatus.NICHT_GEOEFFNET, row.status)
        assertEquals(emptyList(), row.actions)
    }
}

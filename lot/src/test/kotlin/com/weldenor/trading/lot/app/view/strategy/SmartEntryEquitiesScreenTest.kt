/*
 * Tests Smart Entry Equities at two levels: the view must build and be disposed on the FX thread,
 * and the other tests work on SmartEntryEquitiesState alone, whose stopLossValid and preview are
 * derived from its fields. goodForm builds one valid long setup with a conversion rate of 1, and
 * each test changes only the direction, the stop or a field error to reach its case. A stop field
 * with errors is invalid even while it still holds a converted value, a stop above a long entry
 * yields an error and no orders, and valid input yields a quantity and text prices for entry and
 * stop.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.app.javafx.converter.DecimalLotConverter
import com.weldenor.trading.lot.app.view.FxTestSupport.onFx
import com.weldenor.trading.lot.business.strategy.TradeDirection
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Smart Entry Equities (menu TITAN > Smart Entry Equity): screen, field input and order preview. */
class SmartEntryEquitiesScreenTest {

    /**
     * Builds XBigNum from text, so the form's values are given as exact decimal strings.
     */
    private fun xb(text: String) = XBigNum(text)

    /** A filled form: 100 entry, 95 stop, 500 risk in a system currency equal to the stock's. */
    private fun goodForm(direction: TradeDirection = TradeDirection.LONG, stop: String = "95") = SmartEntryEquitiesState(
        stock = Stock("AAPL"),
        conversionRate = xb("1"),
        direction = direction,
        entryPrice = LotTextFieldState(convertedValue = xb("100")),
        stopLoss = LotTextFieldState(convertedValue = xb(stop)),
        risk = LotTextFieldState(convertedValue = xb("500")),
    )

    @Test
    fun `the screen opens`() {
        val children = onFx {
            val view = SmartEntryEquitiesView()
            try {
                view.children.size
            } finally {
                view.dispose()
            }
        }
        assertTrue(children > 0)
    }

    @Test
    fun `a stop loss that is no number is refused`() {
        assertFailsWith<IllegalArgumentException> { DecimalLotConverter().fromString("abc") }
        // A field holding an error keeps the order disabled even with a value from before.
        val refused = goodForm().copy(stopLoss = LotTextFieldState(convertedValue = xb("95"), fieldErrors = listOf("no number")))
        assertFalse(refused.stopLossValid)
        assertTrue(goodForm().stopLossValid)
    }

    @Test
    fun `a stop on the wrong side gives no order`() {
        // A long trade with its stop at 105, above the 100 entry.
        val preview = goodForm(TradeDirection.LONG, stop = "105").preview
        assertEquals(PreviewError.StopOnWrongSideLong, preview.error)
        assertNull(preview.orders)
    }

    @Test
    fun `good input builds the entry and stop orders`() {
        val preview = goodForm().preview
        assertNull(preview.error)
        // 500 risk over a 5.00 stop distance: 100 shares.
        val quantity = assertNotNull(preview.quantity)
        assertEquals(TradeDirection.LONG, quantity.direction)
        // compareTo returning 0 checks the numeric value, whatever form the quantity's number
        // takes.
        assertEquals(0, quantity.quantity.compareTo(xb("100")))
        val orders = assertNotNull(preview.orders)
        assertEquals("AAPL", orders.symbol)
        assertEquals(TradeDirection.LONG, orders.direction)
        // The prices come back as text with two decimals, 95 as "95.00".
        assertEquals("95.00", orders.stopPrice)
        assertEquals("100.00", orders.entryPrice)
    }
}

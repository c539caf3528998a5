/*
 * Round-trips an order tree through OrderTextFormat and OrderTextParser. The tree is an entry
 * order with a limit price, GTC, extended hours, a reference and two conditions, plus a child OCA
 * group of a take-profit and a stop-limit. The test compares the orders, then formats the parsed
 * tree again and requires the same text.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.toXBigNum
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Instant
import me.alllex.parsus.parser.ParseError
import me.alllex.parsus.parser.ParsedValue

class OrderTextParserTest {

    @Test
    fun `an order tree formats to text and parses back to the same tree`() {
        val aapl = Stock("AAPL")
        val entry = Order(
            contract = aapl,
            quantity = 10.toXBigNum(),
            orderType = OrderType.Limit("150.25".toXBigNum()),
            tif = TimeInForce.GTC,
            tradingHours = TradingHours.EXT,
            orderRef = "entry",
            conditions = listOf(
                OrderCondition.PriceAbove("149".toXBigNum()),
                OrderCondition.TimeAfter(Instant.parse("2024-01-02T15:00:00Z")),
            ),
        )
        // The closing orders carry a negative quantity and leave the other order fields at their
        // defaults.
        val takeProfit = Order(aapl, (-10).toXBigNum(), OrderType.Limit(160.toXBigNum()))
        val stopLoss = Order(aapl, (-10).toXBigNum(), OrderType.StopLimit(140.toXBigNum(), "139.5".toXBigNum()))
        val tree = OrderTree.Single(entry, listOf(OrderTree.OcaGroup(listOf(OrderTree.Single(takeProfit), OrderTree.Single(stopLoss)))))

        val text = OrderTextFormat.format(tree)
        val parsed = OrderTextParser.parse(text)

        // The formatted text is the assertion message, so a failed parse shows what was parsed.
        assertIs<ParsedValue<OrderTree>>(parsed, text)
        // The OCA group's name is not part of the text (a new one is drawn), so orders and structure are compared.
        assertEquals(tree.allOrders(), parsed.value.allOrders())
        // Formatting the parsed tree must reproduce the text exactly, so the output stays stable
        // across a round trip.
        assertEquals(text, OrderTextFormat.format(parsed.value))
    }

    @Test
    fun `text that is no order is a parse error`() {
        // Malformed input must come back as a ParseError value rather than as a thrown exception.
        assertIs<ParseError>(OrderTextParser.parse("BUY ten AAPL LMT 150"))
    }
}

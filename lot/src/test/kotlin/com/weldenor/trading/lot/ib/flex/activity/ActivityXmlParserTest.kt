/*
 * Parses a small Flex activity statement built in memory with ActivityXmlParser.parse and checks
 * the typed model it returns. It also checks that XML which is not well-formed, or a trade whose
 * quantity is not a number, makes parse throw. The statement helper wraps any trade markup in one
 * FlexStatement that holds account information, the Trades element and a single EUR-to-USD
 * conversion rate. Each test therefore varies only the trade text.
 */
package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.common.contract.Right
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertNull

class ActivityXmlParserTest {
    private val trade = """<Trade accountId="U1234567" currency="USD" fxRateToBase="1" assetCategory="OPT" symbol="SPY   261218P00600000"
        conid="801234567" underlyingConid="756733" multiplier="100" strike="600" expiry="20261218" relatedTradeID="" putCall="P" reportDate="20261211"
        dateTime="20261211;153000" tradeDate="20261211" transactionType="ExchTrade" quantity="-2" tradePrice="4.25"
        ibCommission="-2.1" ibCommissionCurrency="USD" buySell="SELL" ibExecID="0000e0d5.67a1b2c3.01.01" orderReference="lot-42"/>"""

    private fun statement(trades: String) = """<?xml version="1.0" encoding="UTF-8"?>
        <FlexQueryResponse queryName="lot" type="AF">
          <FlexStatements count="1">
            <FlexStatement accountId="U1234567" fromDate="20261211" toDate="20261211" period="LastBusinessDay" whenGenerated="20261212;080000">
              <AccountInformation accountId="U1234567" currency="USD" name="Test"/>
              <Trades>$trades</Trades>
              <ConversionRates><ConversionRate reportDate="20261211" fromCurrency="EUR" toCurrency="USD" rate="1.0512"/></ConversionRates>
            </FlexStatement>
          </FlexStatements>
        </FlexQueryResponse>"""

    @Test
    fun `parses a statement with account, trade and conversion rate`() {
        val response = ActivityXmlParser.parse(statement(trade).byteInputStream(), true)
        val s = response.flexStatements.flexStatements.single()
        assertEquals("USD", s.accountInformation?.currency)
        val t = s.trades!!.trades.single()
        assertEquals(801234567, t.conid)
        assertEquals(756733, t.underlyingConId)
        assertEquals(Right.PUT, t.putCall)
        // The SELL trade's quantity keeps its sign: it reads back as -2, not 2.
        assertEquals("-2", t.quantity.toString())
        // The statement writes 15:30 local time and parse returns 20:30 UTC, so the parser applies
        // a zone five hours behind UTC to this trade time.
        assertEquals("2026-12-11T20:30:00Z", t.dateTime.toString())
        assertEquals("lot-42", t.orderReference)
        assertEquals("EUR", s.conversionRates.conversionRate.single().fromCurrency)
        // The statement has no OpenPositions element, so that section comes back null rather than
        // empty, while the conversion rates are present.
        assertNull(s.openPositions)
    }

    @Test
    fun `refuses a malformed statement`() {
        // not well-formed: the Trades element is never closed
        assertFails { ActivityXmlParser.parse(statement(trade).replace("</Trades>", "").byteInputStream(), true) }
        // a trade whose quantity is no number
        assertFails { ActivityXmlParser.parse(statement(trade.replace("quantity=\"-2\"", "quantity=\"two\"")).byteInputStream(), false) }
    }
}

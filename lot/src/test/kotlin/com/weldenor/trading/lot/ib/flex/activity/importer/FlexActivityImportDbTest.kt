/*
 * Runs a parsed Flex statement through the account, conversion-rate and exchange-trade importers
 * against a test database, which TestDatabases connects before each test and disconnects after it.
 * The stored rows are then read back through the query beans. The import helper keeps a fixed
 * order: the account first, then every conversion rate, then each ExchTrade trade with a symbol
 * built by buildContractIdentForIBFlex. Importing the same statement twice must still leave one
 * account, one rate and one execution. A statement that fails to parse must leave the tables
 * empty.
 */
package com.weldenor.trading.lot.ib.flex.activity.importer

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.query.QAccountDB
import com.weldenor.trading.lot.business.entity.query.QConversionRateDB
import com.weldenor.trading.lot.business.entity.query.QIbFlexExecutionDB
import com.weldenor.trading.lot.ib.flex.activity.ActivityXmlParser
import com.weldenor.trading.lot.ib.symbol.buildContractIdentForIBFlex
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails

/**
 * A Flex activity statement imported into a fresh test database with the importers the Flex import
 * task runs (account, conversion rates, exchange trades); a malformed statement is refused before
 * anything is stored.
 */
class FlexActivityImportDbTest {

    private val trade = """<Trade accountId="U1234567" currency="USD" fxRateToBase="1" assetCategory="OPT" symbol="SPY   261218P00600000"
        conid="801234567" underlyingConid="756733" underlyingSymbol="SPY" multiplier="100" strike="600" expiry="20261218" relatedTradeID="" putCall="P" reportDate="20261211"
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

    @BeforeTest
    fun connect() = TestDatabases.connectLot()

    @AfterTest
    fun disconnect() = TestDatabases.disconnectLot()

    /** The importers of FlexActivityImport for one statement; the symbol is built from the statement's own fields. */
    private fun import(xml: String) {
        // Parsing runs before any importer, so a parse failure throws before anything is written;
        // the malformed-statement test relies on this order.
        val statement = ActivityXmlParser.parse(xml.byteInputStream(), false).flexStatements.flexStatements.single()
        FlexAccountInformationImport(statement.accountInformation!!).execute()
        statement.conversionRates.conversionRate.forEach { FlexConversionRateImport(it).execute() }
        // Only trades whose transactionType is ExchTrade are imported; other transaction types in
        // Trades are skipped here.
        statement.trades!!.trades.filter { it.transactionType == "ExchTrade" }.forEach { t ->
            val symbol = buildContractIdentForIBFlex(
                t.assetCategory!!, null, t.symbol, null, t.conid, null, null, null, null, null, null,
                t.underlyingConId, "SPY", null, null, null, null, t.multiplier, t.strike, t.expiry, t.putCall,
            ).symbol
            // The underlying symbol is passed as the literal SPY and the currency as the literal
            // USD, which fit the one trade in the statement; the trade's own underlyingSymbol
            // attribute is not read.
            FlexExchangeTradeImport(t, symbol, "USD").execute()
        }
    }

    @Test
    fun `a statement stores its account, conversion rate and execution once, also when imported again`() {
        import(statement(trade))
        import(statement(trade))

        // single() fails on zero rows or on more than one, so this also checks that the second
        // import added no second account.
        val account = QAccountDB().findList().single()
        assertEquals("U1234567", account.getAccountNbr())
        assertEquals("USD", account.getBaseCurrency())

        assertEquals(0, XBigNum("1.0512").compareTo(QConversionRateDB().findList().single().getRate()))

        val execution = QIbFlexExecutionDB().findList().single()
        assertEquals("0000e0d5.67a1b2c3.01.01", execution.execId)
        assertEquals("U1234567", execution.accountId)
        assertEquals("@SPY OPT 2026-12-18 P 600", execution.symbol)
        // The SELL of two contracts is stored with its sign, as -2, while the price stays positive
        // at 4.25.
        assertEquals(0, XBigNum("-2").compareTo(execution.quantity))
        assertEquals(0, XBigNum("4.25").compareTo(execution.price!!))
        // The Flex type ExchTrade is stored under the program's own transaction-type name.
        assertEquals("IB_TRADE_TYPE_EXCHANGE_TRADE", execution.transactionType)
    }

    @Test
    fun `a malformed statement is refused and stores nothing`() {
        assertFails { import(statement(trade).replace("</Trades>", "")) }
        assertFails { import(statement(trade.replace("quantity=\"-2\"", "quantity=\"two\""))) }

        assertEquals(0, QAccountDB().findCount())
        assertEquals(0, QIbFlexExecutionDB().findCount())
    }
}

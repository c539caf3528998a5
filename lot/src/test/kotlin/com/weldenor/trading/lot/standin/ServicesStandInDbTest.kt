package com.weldenor.trading.lot.standin

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import com.weldenor.trading.lot.business.cmd.UpdateConversionRatesCmd
import com.weldenor.trading.lot.business.entity.query.QConversionRateDB
import com.weldenor.trading.lot.business.entity.query.QIbFlexExecutionDB
import com.weldenor.trading.lot.ib.flex.FlexDownloader
import com.weldenor.trading.lot.ib.flex.FlexError
import com.weldenor.trading.lot.ib.flex.activity.ActivityXmlParser
import com.weldenor.trading.lot.ib.flex.activity.importer.FlexActivityImport
import com.weldenor.trading.services.standin.ServicesStandIn
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** The services stand-in on a free port over the data files of stubs/services/data, the program pointed at it. */
internal fun startServicesStandIn(): ServicesStandIn {
    // Walks from the working directory up through its parents to the first one that holds
    // stubs/services/data, so the data is found from any module directory. If no such directory
    // exists, first throws.
    val data = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
        .map { File(it, "stubs/services/data") }.first { it.isDirectory }
    return ServicesStandIn(data, port = 0, today = { LocalDate(2026, 12, 14) }).start()
        .also { s -> s.urls.forEach { (name, url) -> System.setProperty(name, url) } }
}

internal fun stopServicesStandIn(standIn: ServicesStandIn) {
    standIn.urls.keys.forEach(System::clearProperty)
    standIn.close()
}

/** The jobs that store what the outside services answer: FX rates and the Flex import, against the services stand-in. */
class ServicesStandInDbTest {
    private val standIn = startServicesStandIn()

    @BeforeTest
    fun connect() = TestDatabases.connectLot()

    @AfterTest
    fun stop() {
        (ContractManager.impl as? TwsContractManager)?.close()
        ContractManager.impl = null
        TestDatabases.disconnectLot()
        stopServicesStandIn(standIn)
    }

    @Test
    fun `the FX update fills the conversion rates of the latest day`() = runBlocking {
        UpdateConversionRatesCmd("USD").execute()

        // Rates are keyed by their target currency, so with base USD the EUR entry holds the rate
        // from USD to EUR.
        val rates = QConversionRateDB().findList().associateBy { it.to }
        assertEquals(setOf("EUR", "GBP", "CHF", "JPY", "CAD"), rates.keys)
        assertEquals(LocalDate(2026, 12, 11), rates.getValue("EUR").date)
        // 1 EUR = 1.0532 USD on that day
        assertEquals(0.94949, rates.getValue("EUR").getRate().toString().toDouble(), 1e-5)
    }

    @Test
    fun `a Flex download and import brings in the stock and the option trade once`() = runBlocking {
        // TWS not reachable: the option's contract comes from the statement's fields
        ContractManager.impl = TwsContractManager(object : ITwsConnectionProvider {
            // Every acquire throws, so no contract lookup through TWS can succeed.
            override suspend fun acquire(purpose: TwsPurpose): TwsConnection = throw IOException("no TWS")
            override suspend fun release(connection: TwsConnection) = Unit
        })
        val token = "280000000000000000000001"

        // Running the download and import twice checks which executions stand after a repeated
        // import.
        repeat(2) {
            val xml = FlexDownloader(token, "1000001").download()
            FlexActivityImport(ActivityXmlParser.parse(xml.byteInputStream(), false)).execute()
        }

        val executions = QIbFlexExecutionDB().findList().associateBy { it.symbol }
        assertEquals(setOf("AAPL", "@SPY OPT 2026-12-18 P 600"), executions.keys)
        assertEquals(0, XBigNum("10").compareTo(executions.getValue("AAPL").quantity))
        assertEquals("DU0000001", executions.getValue("AAPL").accountId)
        // A wrong token and an unknown query id each fail with FlexError, and the test pins the
        // code reported for each.
        assertEquals(1015, assertFailsWith<FlexError> { FlexDownloader("wrong", "1000001").download() }.code)
        assertEquals(1014, assertFailsWith<FlexError> { FlexDownloader(token, "999").download() }.code)
    }
}

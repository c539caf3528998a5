/*
 * Tests the price function offered to the model. It parses the JSON arguments, asks the contract
 * manager for that contract's price and returns its text. Bad arguments come back as text, and the
 * function declares a strict parameter schema. For each call a reflective proxy replaces
 * ContractManager.impl and records the contracts asked for, and afterwards the previous manager is
 * put back.
 */
package com.weldenor.trading.com.weldenor.trading.lot.business.ai.fct

import com.openai.core.JsonValue
import com.weldenor.trading.com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.IContractManager
import com.weldenor.trading.common.contract.Price
import com.weldenor.trading.common.contract.PriceType
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.toXBigNum
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking

class PriceFctTest {
    private val price = Price(Instant.parse("2026-12-11T21:00:00Z"), "187.25".toXBigNum(), PriceType.MID)

    /** Runs [block] with a contract manager that answers getPrice with [price] and records the contract asked for. */
    private fun <T> withPrices(asked: MutableList<Contract>, block: suspend () -> T): T {
        val previous = ContractManager.impl
        // Calls named getPrice or starting with getPrice- return price and record their first
        // argument as the contract. Any other method throws, so an unexpected call fails the test.
        ContractManager.impl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IContractManager::class.java)) { _, method, args ->
            if (method.name == "getPrice" || method.name.startsWith("getPrice-")) price.also { asked += args[0] as Contract }
            else throw UnsupportedOperationException(method.name)
        } as IContractManager
        try {
            return runBlocking { block() }
        } finally {
            // Restored in finally, so a failing block does not leave the proxy in place for later
            // tests.
            ContractManager.impl = previous
        }
    }

    @Test
    fun `the model's arguments are parsed and the price of that contract is returned`() {
        val asked = mutableListOf<Contract>()
        val out = withPrices(asked) { PriceFct(AiContext()).execute("""{"symbol":"AAPL"}""") }
        // The symbol alone becomes a stock contract in USD.
        assertEquals(listOf<Contract>(Stock("AAPL", "USD")), asked)
        assertEquals(price.toString(), out)
    }

    @Test
    fun `arguments without the symbol come back as an error text, and no price is asked`() {
        val asked = mutableListOf<Contract>()
        val out = withPrices(asked) { PriceFct(AiContext()).execute("""{"ticker":"AAPL"}""") }
        // The error comes back as German text. The missing symbol stops the call before any price
        // lookup, which is why asked stays empty.
        assertTrue(out.startsWith("Fehler bei der Ausführung der Funktion: "), out)
        assertEquals(emptyList(), asked)
    }

    @Test
    fun `the strict tool schema lists every request property as required and allows no others`() {
        // The schema is read as the map of additional properties on the parameters object, with
        // JsonValue entries.
        val schema = PriceFct(AiContext()).getParameters()._additionalProperties()
        assertEquals(JsonValue.from("object"), schema["type"])
        assertEquals(JsonValue.from(mapOf("symbol" to mapOf("type" to "string"))), schema["properties"])
        assertEquals(JsonValue.from(listOf("symbol")), schema["required"])
        // This is the strict form: each property is listed as required, and additionalProperties
        // is false.
        assertEquals(JsonValue.from(false), schema["additionalProperties"])
    }
}

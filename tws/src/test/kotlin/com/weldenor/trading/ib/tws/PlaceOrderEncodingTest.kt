/*
 * Checks request and response wire encoding entirely in memory. `RequestParser` and
 * `ResponseParser` write frames into a `ByteArrayOutputStream`-backed stream, and the tests split
 * those frames into NUL-separated fields to check positions. The same bytes are then fed back
 * through a byte-iterator input stream so the parsers can read them again. Most tests use a
 * communication state at API version 176, which fixes which version-dependent fields appear. The
 * depth-exchanges test uses 110 for both writing and reading.
 */
package com.weldenor.trading.ib.tws

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.ResponseParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.MarketDepthRequest
import com.weldenor.trading.ib.tws.api.request.PlaceOrderRequest
import com.weldenor.trading.ib.tws.api.response.MktDepthExchangesResponse
import com.weldenor.trading.ib.tws.api.response.MktDepthExchangesResponse.DepthMktDataDescription
import com.weldenor.trading.ib.tws.api.response.OrderStatusResponse
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import generated.com.xorrus.trading.ib.tws.api.request.GeneratedMarketDepthRequest.DataMarketDepthOptions
import generated.com.xorrus.trading.ib.tws.api.request.GeneratedPlaceOrderRequest.DataComboLegs
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals

/** Wire encoding of requests and parsing of responses, without a socket. */
class PlaceOrderEncodingTest {

    /**
     * Collects every byte the writer emits so the whole frame, length prefix included, can be
     * inspected afterwards; flush has nothing to push.
     */
    private class Bytes : TwsOutputStream {
        val out = ByteArrayOutputStream()
        override suspend fun writeRawByte(b: Byte) = out.write(b.toInt())
        override suspend fun flush() {}
    }

    private class Source(bytes: ByteArray) : TwsInputStream {
        private val iterator = bytes.iterator()
        /**
         * Reading past the end throws `NoSuchElementException` from the iterator, so each test
         * hands over exactly one complete frame.
         */
        override suspend fun readRawByte(): Byte = iterator.next()
    }

    /**
     * API version 176 decides which optional fields are written and expected, so write and read
     * must share this value.
     */
    private fun state() = TwsCommunicationState(apiVersion = 176)

    /** The NUL-separated fields of one written frame, after its 4-byte length. */
    private fun fields(frame: ByteArray): List<String> =
        String(frame, 4, frame.size - 4, Charsets.ISO_8859_1).split('\u0000').dropLast(1)

    /**
     * Only `secType` varies, so a BAG frame and an STK frame differ just in what the encoder adds
     * for combo contracts; both legs have eight fields, with a null written as an empty field.
     */
    private fun comboOrder(secType: String) = PlaceOrderRequest(
        requestId = 42,
        conId = 28812380,
        symbol = "SPX",
        secType = secType,
        exchange = "SMART",
        currency = "USD",
        action = "BUY",
        totalQuantity = XBigNum(1),
        orderType = "LMT",
        lmtPrice = XBigNum("1.5"),
        tif = "DAY",
        transmit = true,
        comboLegs = listOf(
            DataComboLegs(700001, 1, "BUY", "SMART", "0", 0, null, -1),
            DataComboLegs(700002, 1, "SELL", "SMART", "0", 0, null, -1),
        ),
    )

    @Test
    fun `a combo order writes its legs after the extended order fields`() = runBlocking {
        val out = Bytes()
        RequestParser.writeRequest(out, comboOrder("BAG"), state())
        // Field indices start after the 4-byte length, so index 0 is the message id.
        val f = fields(out.out.toByteArray())

        // id 3, no version from the order-container server version on, then the order id and contract
        assertEquals(listOf("3", "42", "28812380", "SPX", "BAG"), f.take(5))
        // action, quantity, type, limit, aux price follow the contract (secIdType and secId before them)
        assertEquals(listOf("BUY", "1", "LMT", "1.5", ""), f.subList(16, 21))
        // after tif .. hidden (14 fields): two legs of eight fields, then the leg prices and routing params
        val legs = f.subList(35, 35 + 17)
        // The 17 leg fields start with the leg count 2, followed by the eight fields of the first
        // leg, whose null shows up as the empty string.
        assertEquals(listOf("2", "700001", "1", "BUY", "SMART", "0", "0", "", "-1"), legs.take(9))
        assertEquals(listOf("700002", "1", "SELL", "SMART", "0", "0", "", "-1"), legs.drop(9))
        // Right after the second leg, at indices 52 and 53, come the two zero counts, followed by
        // an empty field.
        assertEquals(listOf("0", "0", ""), f.subList(52, 55))
    }

    @Test
    fun `legs travel only for BAG and read back in the same order`() = runBlocking {
        val bag = Bytes().also { RequestParser.writeRequest(it, comboOrder("BAG"), state()) }.out.toByteArray()
        val stock = Bytes().also { RequestParser.writeRequest(it, comboOrder("STK"), state()) }.out.toByteArray()
        // 17 leg fields, one count of leg prices, one count of routing params
        assertEquals(fields(bag).size - 19, fields(stock).size)

        // The parsed legs are checked with `assertEquals`, so each leg read back must compare
        // equal to the one written, in the same order.
        val parsed = RequestParser.readRequest(Source(bag), state()) as PlaceOrderRequest
        assertEquals(comboOrder("BAG").comboLegs, parsed.comboLegs)
        assertEquals("LMT", parsed.orderType)
        assertEquals(XBigNum("1.5"), parsed.lmtPrice)
        assertEquals(true, parsed.transmit)
        val parsedStock = RequestParser.readRequest(Source(stock), state()) as PlaceOrderRequest
        // A non-BAG order reads back with an empty list of legs, not null.
        assertEquals(emptyList(), parsedStock.comboLegs)
    }

    @Test
    fun `an order status frame parses into its fields`() = runBlocking {
        // server 176 sends no version; perm id, parent id, last fill price, client id, why held, market cap price
        val payload = listOf("3", "42", "Filled", "2", "0", "1.25", "123456", "0", "1.25", "3", "", "")
            .joinToString("") { it + "\u0000" }.toByteArray(Charsets.ISO_8859_1)
        // Builds the frame the way the writer does: a big-endian 4-byte payload length
        // (`ByteBuffer`'s default order) followed by the NUL-terminated fields.
        val frame = java.nio.ByteBuffer.allocate(4 + payload.size).putInt(payload.size).put(payload).array()

        // With state 176 the fields read as: message id 3, order id 42, status, filled 2,
        // remaining 0, average price 1.25, then perm id, parent id, last fill price, client id 3
        // and two empty strings.
        val status = ResponseParser.readResponse(Source(frame), state()) as OrderStatusResponse
        assertEquals(42, status.orderId)
        assertEquals("Filled", status.status)
        assertEquals(XBigNum(2), status.filled)
        assertEquals(XBigNum("1.25"), status.avgFillPrice)
        assertEquals(123456, status.permId)
        assertEquals(3, status.clientId)
    }

    @Test
    fun `market depth options travel as a TWS tag-value list and read back`() = runBlocking {
        val options = listOf(DataMarketDepthOptions("a", "1"), DataMarketDepthOptions("b", "2"))
        val request = MarketDepthRequest(
            7, 265598, "AAPL", "STK", null, null, null, null, "SMART", null, "USD", null, null, 5, false, options,
        )
        // The options are encoded into a single field, written last in the frame.
        val frame = Bytes().also { RequestParser.writeRequest(it, request, state()) }.out.toByteArray()
        // each pair ends with a semicolon, as TWS reads tag-value lists
        assertEquals("a=1;b=2;", fields(frame).last())

        val parsed = RequestParser.readRequest(Source(frame), state()) as MarketDepthRequest
        // Reading the joined string back must recover both tag-value pairs in their original
        // order.
        assertEquals(options, parsed.marketDepthOptions)
    }

    @Test
    fun `depth exchanges of a server before service data types read back as written`() = runBlocking {
        // Writing and reading use this same old state, so the layout checked is the one chosen for
        // version 110.
        val old = TwsCommunicationState(apiVersion = 110)
        val exchanges = listOf(
            DepthMktDataDescription("ISLAND", "STK", null, "Deep2", null),
            DepthMktDataDescription("ARCA", "STK", null, "Deep", null),
        )
        val frame = Bytes().also { ResponseParser.writeResponse(it, MktDepthExchangesResponse(exchanges), old) }.out.toByteArray()

        val parsed = ResponseParser.readResponse(Source(frame), old) as MktDepthExchangesResponse
        assertEquals(exchanges, parsed.depthExchanges)
    }
}

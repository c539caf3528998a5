package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.request.*
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.stream.TwsSnifferInputStream
import java.util.WeakHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Writes requests to TWS and, where this side plays the server, reads them back: the counterpart of
 * [ResponseParser].
 *
 * A connection opens with the magic "API\0" followed by the [ConnectRequest] (a raw length and the version
 * range). Every later request is one frame: a raw 4-byte length, the message id (a NUL-terminated string
 * below the protobuf server version, a raw int from it on) and the parameters.
 */
object RequestParser {

    /** Serializes [request] into one frame and flushes it. */
    suspend fun writeRequest(stream: TwsOutputStream, request: TwsRequest, state: TwsCommunicationState) {
        // The handshake is written straight to the stream and flushed at once, because the server
        // answers it before any frame follows.
        if (request is ConnectRequest) {
            // The handshake has no frame: magic, then the version range with its own length.
            stream.writeRawInt(ConnectRequest.MAGIC_START_SEQUENCE)
            request.writeParameter(stream, state)
            stream.flush()
            return
        }

        // The frame is built in memory first, so that it reaches the shared stream in one piece
        // under the lock.
        val packet = TwsStringPacket()
        val os = object : TwsOutputStream {
            override suspend fun writeRawByte(b: Byte) = packet.appendRaw(byteArrayOf(b))
            override suspend fun flush() {}
        }
        request.messageId?.let {
            // Without an API version the id is treated as version 0, so it goes out as a
            // NUL-terminated string.
            if ((state.apiVersion ?: 0) < TwsApiVersion.MIN_SERVER_VER_PROTOBUF.number) os.writeInt(it)
            else os.writeRawInt(it)
        }
        request.writeParameter(os, state)

        // Serializing happens outside the lock; only the write and flush hold it.
        val bytes = packet.toByteArray()
        // Many coroutines share one connection's stream: one whole frame is written and flushed before the next.
        synchronized(writeLocks) { writeLocks.getOrPut(stream) { Mutex() } }.withLock {
            stream.writeByteArray(bytes)
            stream.flush()
        }
    }

    /** One lock per connection's stream, dropped with the stream. */
    private val writeLocks = WeakHashMap<TwsOutputStream, Mutex>()

    /**
     * Reads one request. Before the handshake (no API version in [state]) only the magic and a
     * [ConnectRequest] are accepted; afterwards one frame is read, and an id without parser becomes an
     * [UnknownRequest] holding the rest of the frame.
     */
    suspend fun readRequest(twsStream: TwsInputStream, state: TwsCommunicationState): TwsRequest {
        // No API version yet means no handshake yet, so the first bytes must be the magic.
        if (state.apiVersion == null) {
            val magic = twsStream.readRawInt()
            require(magic == ConnectRequest.MAGIC_START_SEQUENCE) {
                "Unerwarteter Verbindungsbeginn 0x${magic.toUInt().toString(16)} statt \"API\\0\""
            }
            return ConnectRequest.parseParameter(twsStream, state)
        }

        // The length counts the id and the parameters. With a string id "49" (two digits plus NUL,
        // 3 bytes) and a length of 10, 7 bytes are left for the parameters.
        val messageSize = twsStream.readRawInt()
        var remainingBytes = messageSize
        val messageId =
            if (state.apiVersion!! < TwsApiVersion.MIN_SERVER_VER_PROTOBUF.number)
                twsStream.readStringNotNull().also { remainingBytes -= it.length + 1 }.toInt()
            else
                twsStream.readRawInt().also { remainingBytes -= 4 }

        // An unknown id keeps the rest of its frame as raw bytes, so the next read starts at the
        // next frame.
        val parser = parsers.firstOrNull { it.messageId == messageId }
            ?: return UnknownRequest(messageId, twsStream.readByteArray(remainingBytes))

        var bytesCounter = 0
        // Every byte the parser reads through this stream is counted, which is how over-reads and
        // under-reads are caught.
        val istream = TwsSnifferInputStream(twsStream) { ++bytesCounter }
        val request = parser.parseParameter(istream, state)
        // A parser that reads past its frame has consumed the next request's header.
        require(bytesCounter <= remainingBytes) {
            "${request::class.simpleName} hat $bytesCounter von $remainingBytes Bytes gelesen"
        }
        // Bytes the parser left unread are skipped, so the stream stays aligned on the next frame.
        if (bytesCounter < remainingBytes) {
            log.error { "Request ${request::class.simpleName} (messageId=$messageId) hat nur $bytesCounter von $remainingBytes Bytes gelesen — der Rest wird verworfen." }
            twsStream.readByteArray(remainingBytes - bytesCounter)
        }
        return request
    }

    /**
     * Parsers are looked up by message id and the first match wins. Two parsers with the same id
     * would leave the later one unused.
     */
    private val parsers: List<TwsRequest.Parser> = listOf(
        CancelAccountSummaryRequest.Parser,
        CancelAccountUpdatesMultiRequest.Parser,
        CancelCalcImpliedVolatRequest.Parser,
        CancelCalculateOptionPriceRequest.Parser,
        CancelFundamentalDataRequest.Parser,
        CancelHeadTimestampRequest.Parser,
        CancelHistogramDataRequest.Parser,
        CancelHistoricalDataRequest.Parser,
        CancelMktDataRequest.Parser,
        CancelMktDepthRequest.Parser,
        CancelNewsBulletinsRequest.Parser,
        CancelOrderRequest.Parser,
        CancelPnLRequest.Parser,
        CancelPnLSingleRequest.Parser,
        CancelPositionsMultiRequest.Parser,
        CancelPositionsRequest.Parser,
        CancelRealTimeBarsRequest.Parser,
        CancelScannerSubscriptionRequest.Parser,
        CancelTickByTickDataRequest.Parser,
        CancelWshEventDataRequest.Parser,
        CancelWshMetaDataRequest.Parser,
        FaRequest.Parser,
        MarketDepthRequest.Parser,
        PlaceOrderRequest.Parser,
        QueryDisplayGroupsRequest.Parser,
        ReqAccountSummaryRequest.Parser,
        ReqAccountUpdatesMultiRequest.Parser,
        ReqAccountUpdatesRequest.Parser,
        ReqAllOpenOrdersRequest.Parser,
        ReqAutoOpenOrdersRequest.Parser,
        ReqCompletedOrdersRequest.Parser,
        ReqCurrentTimeRequest.Parser,
        ReqCurrentTimeInMillisRequest.Parser,
        ReqHistoricalNewsRequest.Parser,
        ReqIdsRequest.Parser,
        ReqManagedAccountsRequest.Parser,
        ReqMarketDataTypeRequest.Parser,
        ReqMarketRuleRequest.Parser,
        ReqMatchingSymbolsRequest.Parser,
        ReqMktDepthExchangeRequest.Parser,
        ReqNewsBulletinsRequest.Parser,
        ReqNewsProvidersRequest.Parser,
        ReqOpenOrdersRequest.Parser,
        ReqPnLRequest.Parser,
        ReqPnLSingleRequest.Parser,
        ReqPositionsRequest.Parser,
        ReqSecDefOptParamsRequest.Parser,
        ReqWshMetaDataRequest.Parser,
        StartApiRequest.Parser,
        SubscribeToGroupEventsRequest.Parser,
        UnsubscribeFromGroupEventsRequest.Parser,
        UpdateDisplayGroupRequest.Parser,
    )
}

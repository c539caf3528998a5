/*
 * Frames TWS messages in both directions. readResponse reads a size prefix and a message id, picks
 * a parser from the parsers list by id, and uses a sniffing stream to count the bytes that parser
 * consumes so that any leftover bytes of the frame can be skipped. writeResponse does the reverse:
 * it buffers the id and the response's parameters in a packet, then copies the packet to the
 * output stream and flushes. Both methods read the API version from the shared
 * TwsCommunicationState, so reading depends on that version being set once the connection reply
 * has been handled.
 */
package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.response.AccountDownloadEndResponse
import com.weldenor.trading.ib.tws.api.response.AccountSummaryEndResponse
import com.weldenor.trading.ib.tws.api.response.AccountSummaryResponse
import com.weldenor.trading.ib.tws.api.response.AccountUpdateMultiEndResponse
import com.weldenor.trading.ib.tws.api.response.AccountUpdateMultiMessageResponse
import com.weldenor.trading.ib.tws.api.response.CommissionReportMessageResponse
import com.weldenor.trading.ib.tws.api.response.CompletedOrdersEndResponse
import com.weldenor.trading.ib.tws.api.response.ConnectedResponse
import com.weldenor.trading.ib.tws.api.response.ContractDetailsEndResponse
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.CurrentTimeInMillisResponse
import com.weldenor.trading.ib.tws.api.response.CurrentTimeResponse
import com.weldenor.trading.ib.tws.api.response.DisplayGroupListResponse
import com.weldenor.trading.ib.tws.api.response.DisplayGroupUpdatedResponse
import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse
import com.weldenor.trading.ib.tws.api.response.ExecDetailsEndResponse
import com.weldenor.trading.ib.tws.api.response.ExecutionDetailsResponse
import com.weldenor.trading.ib.tws.api.response.FamilyCodesResponse
import com.weldenor.trading.ib.tws.api.response.FundamentalDataResponse
import com.weldenor.trading.ib.tws.api.response.HeadTimestampResponse
import com.weldenor.trading.ib.tws.api.response.HistogramDataResponse
import com.weldenor.trading.ib.tws.api.response.HistoricalDataResponse
import com.weldenor.trading.ib.tws.api.response.HistoricalDataUpdateResponse
import com.weldenor.trading.ib.tws.api.response.HistoricalNewsEndResponse
import com.weldenor.trading.ib.tws.api.response.HistoricalNewsResponse
import com.weldenor.trading.ib.tws.api.response.HistoricalScheduleResponse
import com.weldenor.trading.ib.tws.api.response.HistoricalTicksBidAskResponse
import com.weldenor.trading.ib.tws.api.response.HistoricalTicksLastResponse
import com.weldenor.trading.ib.tws.api.response.HistoricalTicksResponse
import com.weldenor.trading.ib.tws.api.response.ManagedAccountsResponse
import com.weldenor.trading.ib.tws.api.response.MarketDataTypeResponse
import com.weldenor.trading.ib.tws.api.response.MarketDepthL2Response
import com.weldenor.trading.ib.tws.api.response.MarketRuleResponse
import com.weldenor.trading.ib.tws.api.response.MktDepthExchangesResponse
import com.weldenor.trading.ib.tws.api.response.NewsProvidersResponse
import com.weldenor.trading.ib.tws.api.response.NextValidIdResponse
import com.weldenor.trading.ib.tws.api.response.OpenOrderEndResponse
import com.weldenor.trading.ib.tws.api.response.OpenOrderResponse
import com.weldenor.trading.ib.tws.api.response.OrderBoundResponse
import com.weldenor.trading.ib.tws.api.response.OrderStatusResponse
import com.weldenor.trading.ib.tws.api.response.PnLResponse
import com.weldenor.trading.ib.tws.api.response.PnLSingleResponse
import com.weldenor.trading.ib.tws.api.response.PortfolioValueResponse
import com.weldenor.trading.ib.tws.api.response.PositionEndResponse
import com.weldenor.trading.ib.tws.api.response.PositionResponse
import com.weldenor.trading.ib.tws.api.response.SecurityDefinitionOptionalParameterEndResponse
import com.weldenor.trading.ib.tws.api.response.SecurityDefinitionOptionalParameterResponse
import com.weldenor.trading.ib.tws.api.response.SymbolSamplesResponse
import com.weldenor.trading.ib.tws.api.response.TickGenericResponse
import com.weldenor.trading.ib.tws.api.response.TickOptionComputationResponse
import com.weldenor.trading.ib.tws.api.response.TickPriceResponse
import com.weldenor.trading.ib.tws.api.response.TickReqParamsResponse
import com.weldenor.trading.ib.tws.api.response.TickSizeResponse
import com.weldenor.trading.ib.tws.api.response.TickSnapshotEndResponse
import com.weldenor.trading.ib.tws.api.response.TickStringResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.response.UnknownResponse
import com.weldenor.trading.ib.tws.api.response.UpdateAccountTimeResponse
import com.weldenor.trading.ib.tws.api.response.UpdateAccountValueResponse
import com.weldenor.trading.ib.tws.api.response.UpdateNewsBulletinResponse
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.stream.TwsSnifferInputStream

object ResponseParser {
    /**
     * Consumes exactly one frame from twsStream, so the next call starts at the next size prefix,
     * unless a parser error is thrown partway through.
     */
    suspend fun readResponse(twsStream: TwsInputStream, state: TwsCommunicationState): TwsResponse {
        val messageSize = twsStream.readRawInt()
        // Until state holds an API version, every frame is handed to ConnectedResponse, whatever
        // its id or size.
        return if (state.apiVersion == null) ConnectedResponse.parse(twsStream, state)
        else {
            // Tracks how many bytes of the frame are still unread after the id, for example a size
            // of 10 minus 2 for the text id "4" leaves 8.
            var remainingBytes: Int = messageSize
            val rawMessageId: Int =
                if ((state.apiVersion ?: 0) < TwsApiVersion.MIN_SERVER_VER_PROTOBUF.number) {
                    // Older servers send the id as text, so this subtracts its character count
                    // plus one more byte for the delimiter after it.
                    twsStream.readStringNotNull().also { remainingBytes -= it.length + 1 }.toInt()
                } else {
                    // Newer servers send the id as a 4-byte int, so a frame of size 10 leaves 6
                    // bytes for the parameters.
                    twsStream.readRawInt().also { remainingBytes -= 4 }
                }
            // The first registered parser with a matching id wins, so the order of entries in
            // parsers decides any duplicate ids.
            val parser =
                parsers.firstOrNull { it.messageId == rawMessageId }.let {
                    // Protobuf message ids are the classic ids shifted by 200
                    if (it == null && rawMessageId > PROTOBUF_MSG_ID) {
                        // This branch only builds the error text: it looks up the classic parser
                        // by the shifted-back id so the message can name it, then throws instead
                        // of falling back to that parser.
                        val classicId = rawMessageId - PROTOBUF_MSG_ID
                        val classicParser = parsers.firstOrNull { p -> p.messageId == classicId }
                        val classicParserName = classicParser?.let { p -> p::class.simpleName } ?: "unbekannt (classicId=$classicId)"
                        error("Kein Protobuf-Parser für rawMessageId=$rawMessageId registriert. Klassischer Parser: $classicParserName. Bitte einen dedizierten Parser mit messageId=$rawMessageId implementieren.")
                    }
                    it
                }
            // An id with no parser that is not above PROTOBUF_MSG_ID is not an error: its
            // remaining bytes are read raw and wrapped, which keeps the stream aligned.
            if (parser == null) UnknownResponse(rawMessageId, twsStream.readByteArray(remainingBytes))
            else {
                // Counter for the bytes the parser pulls through the sniffer, compared with
                // remainingBytes below.
                var bytesCounter = 0
                // Wraps twsStream so that the callback advances bytesCounter as the parser reads,
                // while the bytes themselves still come from the underlying stream.
                val istream = TwsSnifferInputStream(twsStream) { ++bytesCounter }
                // Parsers receive remainingBytes too, so a parser can bound its own reads by the
                // frame length.
                val response = parser.parseParameter(remainingBytes, istream, state)
                // Reading beyond the frame means the parser consumed part of the next message, and
                // this throws IllegalArgumentException.
                require(bytesCounter <= remainingBytes)
                // With 6 bytes remaining and 5 read, the frame still holds 1 unread byte, which is
                // logged and then skipped.
                if (bytesCounter < remainingBytes) {
                    log.error { "Response ${response::class.simpleName} (messageId=$rawMessageId) hat nur $bytesCounter von $remainingBytes Bytes gelesen — überschüssige ${remainingBytes - bytesCounter} Bytes werden verworfen. Möglicherweise unterstützt der Parser eine zu alte API-Version." }
                    // Discards the surplus so the next readResponse starts at the next size prefix
                    // rather than mid-frame.
                    twsStream.readByteArray(remainingBytes - bytesCounter)
                }
                response
            }
        }
    }

    /**
     * Serialises one response into twsStream: the id first, when there is one, then its
     * parameters, and flushes only once everything is written.
     */
    suspend fun writeResponse(twsStream: TwsOutputStream, response: TwsResponse, state: TwsCommunicationState) {
        // First write into a byte array
        val packet = TwsStringPacket()
        // Adapter that routes each byte the response writes into the packet instead of the real
        // stream.
        val os = object : TwsOutputStream {
            override suspend fun writeRawByte(b: Byte) =
                packet.appendRaw(byteArrayOf(b))
            override suspend fun flush() {}
        }

        // A response with a null messageId is written without an id; a ConnectedResponse must have
        // a null id, or the require fails.
        response.messageId?.let {
            require(response !is ConnectedResponse)
            // The id is appended as its decimal text through the packet, ahead of the parameters.
            packet.append(it.toString())
        }
        // Parameters may depend on the negotiated version, so state is passed through to the
        // response.
        response.writeParameter(os, state)

        // Then write to output stream
        for (b in packet.toByteArray()) {
            twsStream.writeRawByte(b)
        }
        twsStream.flush()
    }

    /**
     * Lookup table for readResponse, searched in order. A ProtobufParser is only matched when its
     * messageId equals the raw id read from the wire, so each protobuf message needs its own entry
     * here, separate from the classic one.
     */
    private val parsers = listOf(
        TickPriceResponse.Parser,
        TickSizeResponse.Parser,
        OrderStatusResponse.Parser,
        ErrorMessageResponse.Parser,
        OpenOrderResponse.Parser,
        UpdateAccountValueResponse.Parser,
        PortfolioValueResponse.Parser,
        UpdateAccountTimeResponse.Parser,
        NextValidIdResponse.Parser,
        ContractDetailsResponse.Parser,
        ExecutionDetailsResponse.Parser,
        MarketDepthL2Response.Parser,
        UpdateNewsBulletinResponse.Parser,
        ManagedAccountsResponse.Parser,
        HistoricalDataResponse.Parser,
        TickOptionComputationResponse.Parser,
        TickGenericResponse.Parser,
        TickStringResponse.Parser,
        CurrentTimeResponse.Parser,
        FundamentalDataResponse.Parser,
        ContractDetailsEndResponse.Parser,
        OpenOrderEndResponse.Parser,
        AccountDownloadEndResponse.Parser,
        ExecDetailsEndResponse.Parser,
        TickSnapshotEndResponse.Parser,
        MarketDataTypeResponse.Parser,
        CommissionReportMessageResponse.Parser,
        PositionResponse.Parser,
        PositionEndResponse.Parser,
        AccountSummaryResponse.Parser,
        AccountSummaryEndResponse.Parser,
        DisplayGroupListResponse.Parser,
        DisplayGroupUpdatedResponse.Parser,
        AccountUpdateMultiMessageResponse.Parser,
        AccountUpdateMultiEndResponse.Parser,
        SecurityDefinitionOptionalParameterResponse.Parser,
        SecurityDefinitionOptionalParameterEndResponse.Parser,
        FamilyCodesResponse.Parser,
        SymbolSamplesResponse.Parser,
        MktDepthExchangesResponse.Parser,
        TickReqParamsResponse.Parser,
        NewsProvidersResponse.Parser,
        HistoricalNewsResponse.Parser,
        HistoricalNewsEndResponse.Parser,
        HeadTimestampResponse.Parser,
        HistogramDataResponse.Parser,
        HistoricalDataUpdateResponse.Parser,
        MarketRuleResponse.Parser,
        PnLResponse.Parser,
        PnLSingleResponse.Parser,
        HistoricalTicksResponse.Parser,
        HistoricalTicksBidAskResponse.Parser,
        HistoricalTicksLastResponse.Parser,
        OrderBoundResponse.Parser,
        CompletedOrdersEndResponse.Parser,
        HistoricalScheduleResponse.Parser,

        CurrentTimeInMillisResponse.Parser,

        CurrentTimeInMillisResponse.ProtobufParser,
        ErrorMessageResponse.ProtobufParser,
        NextValidIdResponse.ProtobufParser,
        ManagedAccountsResponse.ProtobufParser,

    )
}

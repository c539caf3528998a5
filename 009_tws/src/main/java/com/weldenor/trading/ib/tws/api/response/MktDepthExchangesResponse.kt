/*
 * Encodes and decodes message 80, a list of market depth exchange descriptions, with one count
 * followed by one record per exchange. The write and parse paths mirror each other field for
 * field, and both pick the record layout from the API version in the shared communication state.
 * Newer versions carry the listing exchange, the service data type and the aggregation group.
 * Older versions carry only a level-two flag, so those two nullable fields come back as null.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.compareTo
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toSourceCode

class MktDepthExchangesResponse(
    val depthExchanges: List<DepthMktDataDescription>
) : TwsResponse {

    data class DepthMktDataDescription(
        val exchange: String,
        val secType: String,
        val listingExchange: String?,
        val serviceDataType: String,
        val aggGroup: Int?
    )

    override val messageId get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // requireNotNull throws if no API version has been set in the state yet, so the version
        // must be known before this response is written or parsed.
        val apiVersion = requireNotNull(state.apiVersion)

        // The count goes before the entries because the parser reads it first to know how many
        // records follow.
        ostream.writeInt(depthExchanges.size)
        for (depthExchange in depthExchanges) {
            ostream.writeString(depthExchange.exchange)
            ostream.writeString(depthExchange.secType)
            if (apiVersion >= TwsApiVersion.MIN_SERVER_VER_SERVICE_DATA_TYPE) {
                ostream.writeString(depthExchange.listingExchange)
                ostream.writeString(depthExchange.serviceDataType)
                ostream.writeIntMaxAsNull(depthExchange.aggGroup)
            } else {
                // Only exactly "Deep2" is sent as true, and every other service type is sent as
                // false, which the parser then turns back into "Deep".
                ostream.writeBoolean(depthExchange.serviceDataType == "Deep2") // isL2
            }
        }
    }

    override fun toString() = buildString {
        append("mktDepthExchanges(")
        append("depthExchanges = [")
        append(
            depthExchanges.joinToString {
                buildString {
                    append("(")
                    append("exchange = ${it.exchange.toSourceCode()}, ")
                    append("secType = ${it.secType.toSourceCode()}, ")
                    append("listingExchange = ${it.listingExchange.toSourceCode()}, ")
                    append("serviceDataType = ${it.serviceDataType.toSourceCode()}, ")
                    // The aggregation group is not quoted like the strings, so a missing group
                    // shows as null.
                    append("aggGroup = ${it.aggGroup}")
                    append(")")
                }
            }
        )
        append("])")
    }

    companion object Parser : TwsResponse.Parser {

        override val messageId get() = 80

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): MktDepthExchangesResponse {
            val apiVersion = requireNotNull(state.apiVersion)

            // If the count is zero or negative, 0 until count is empty, so the result is an empty
            // list.
            val count: Int = istream.readIntNotNull()
            val depthExchanges = (0 until count).map {
                val exchange: String = istream.readStringNotNull()
                val secType: String = istream.readStringNotNull()
                val listingExchange: String?
                val serviceDataType: String
                val aggGroup: Int?
                if (apiVersion >= TwsApiVersion.MIN_SERVER_VER_SERVICE_DATA_TYPE) {
                    // These reads must stay in the same order as the writes in writeParameter.
                    listingExchange = istream.readString()
                    serviceDataType = istream.readStringNotNull()
                    aggGroup = istream.readInt()
                } else {
                    listingExchange = null
                    val isL2 = istream.readBooleanNotNull()
                    serviceDataType = if (isL2) "Deep2" else "Deep"
                    aggGroup = null
                }
                DepthMktDataDescription(exchange, secType, listingExchange, serviceDataType, aggGroup)
            }
            return MktDepthExchangesResponse(depthExchanges)
        }
    }
}

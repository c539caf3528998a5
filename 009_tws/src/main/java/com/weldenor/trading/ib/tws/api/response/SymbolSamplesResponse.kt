/*
 * Encodes and decodes message 79, which carries a request id and a list of contract descriptions.
 * The Parser reads the fields in a fixed order from a TwsInputStream, and writeParameter writes
 * them in that same order, so the two must change together. The description and issuer id fields
 * are on the wire only when the negotiated API version is at least MIN_SERVER_VER_BOND_ISSUERID.
 * Below that version they come back as null. ContractDescription gives null, or an empty leg list,
 * for every IContract field this message does not carry.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.compareTo
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toSourceCode
import com.weldenor.trading.ib.tws.api.type.IContract

import kotlinx.datetime.LocalDate

class SymbolSamplesResponse(
    override val requestId: Int,
    val contractDescriptions: List<ContractDescription>
) : TwsResponseWithRequestId {

    data class ContractDescription(
        override val conId: Int,
        override val symbol: String?,
        override val secType: String,
        override val primaryExchange: String?,
        override val currency: String?,
        val derivativeSecTypes: List<String>,
        override val description: String?,
        val issuerId: String?
    ) : IContract {

        /**
         * These getters take no constructor data, so a description can be passed wherever an
         * IContract is expected without carrying exchange, strike or leg details.
         */
        override val lastTradeDateOrContractMonth: String?
            get() = null

        override val strike: XBigNum?
            get() = null

        override val right: Right?
            get() = null

        override val multiplier: String?
            get() = null

        override val exchange: String?
            get() = null

        override val localSymbol: String?
            get() = null

        override val tradingClass: String?
            get() = null

        override val legs: List<Pair<Int, IContract>>
            get() = listOf()
    }

    override val messageId get() = Parser.messageId

    /**
     * Each list is preceded by its size, so the reader knows how many entries follow. The state
     * must already have an apiVersion, because the !! below throws otherwise.
     */
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) = ostream.run {
        writeInt(requestId)
        writeInt(contractDescriptions.size)
        for (desc in contractDescriptions) {
            writeInt(desc.conId)
            writeString(desc.symbol)
            writeString(desc.secType)
            writeString(desc.primaryExchange)
            writeString(desc.currency)
            writeInt(desc.derivativeSecTypes.size)
            for (secType in desc.derivativeSecTypes) {
                // Entries are written as non-null strings to match the parser's readStringNotNull
                // for this list.
                writeStringNotNull(secType)
            }
            // This gate must match the one in parseParameter, or the reader would treat these two
            // strings as the next description's conId.
            if (state.apiVersion!! >= TwsApiVersion.MIN_SERVER_VER_BOND_ISSUERID) {
                writeString(desc.description)
                writeString(desc.issuerId)
            }
        }
    }

    override fun toString(): String {
        // Each description becomes a parenthesised field list, and descriptions are joined with ",
        // ". For example, one entry gives "symbolSamples(requestId = 3, contractDescriptions =
        // [(conId = 8, ...)])".
        val descStr = contractDescriptions.joinToString { desc ->
            buildString {
                append("(")
                append("conId = ${desc.conId}, ")
                append("symbol = ${toSourceCode(desc.symbol)}, ")
                append("secType = ${toSourceCode(desc.secType)}, ")
                append("primaryExchange = ${toSourceCode(desc.primaryExchange)}, ")
                append("currency = ${toSourceCode(desc.currency)}, ")
                append("derivativeSecTypes = [${desc.derivativeSecTypes.joinToString()}], ")
                append("description = ${toSourceCode(desc.description)}, ")
                append("issuerId = ${toSourceCode(desc.issuerId)}")
                append(")")
            }
        }
        return "symbolSamples(requestId = $requestId, contractDescriptions = [$descStr])"
    }

    object Parser : TwsResponse.Parser {

        override val messageId get() = 79

        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): SymbolSamplesResponse {
            val requestId = istream.readIntNotNull()
            val count = istream.readIntNotNull()
            // The map runs in order, so each pass consumes exactly one whole description from the
            // stream. A count of zero reads nothing more and yields an empty list.
            val contractDescriptions = (0 until count).map {
                val conid = istream.readIntNotNull()
                val symbol = istream.readString()
                val secType = istream.readStringNotNull()
                val primaryExchange = istream.readString()
                val currency = istream.readString()
                val derivativeSecTypesCount = istream.readIntNotNull()
                val derivativeSecTypes = (0 until derivativeSecTypesCount).map { istream.readStringNotNull() }
                // Both fields are read together under one version check, keeping the stream
                // position aligned with what the writer emitted.
                val (description, issuerId) = if (state.apiVersion!! >= TwsApiVersion.MIN_SERVER_VER_BOND_ISSUERID) {
                    val description = istream.readString()
                    val issuerId = istream.readString()
                    Pair(description, issuerId)
                } else {
                    Pair(null, null)
                }
                ContractDescription(conid, symbol, secType, primaryExchange, currency,
                    derivativeSecTypes, description, issuerId)
            }
            return SymbolSamplesResponse(requestId, contractDescriptions)
        }
    }
}

// Stands in for TWS's reception of the requests that the tws module's RequestParser has no parser for
// (it hands them over as UnknownRequest: message id and raw fields): reqMktData (1), reqExecutions (7),
// reqContractDetails (9) and reqHistoricalData (20) are read field by field here and passed to their
// handlers; one it misreads gets TWS's error 321 for its request id. Any other request TWS does not serve here is answered, as TWS does, with an error message for
// the request id (code 321, "Error validating request"), and the connection stays open.
package com.weldenor.trading.ib.tws.server.standin

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.server.TypedTwsServerCommand
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The NUL-separated fields of one request, read in wire order. */
class RawFields(private val fields: List<String>) {
    private var index = 0

    fun str(): String? = fields.getOrNull(index++)?.ifEmpty { null }
    fun int(): Int? = str()?.takeIf { it != Int.MAX_VALUE.toString() }?.toInt()
    fun dec(): XBigNum? = str()?.takeIf { it != Double.MAX_VALUE.toString() }?.toXBigNum()
    fun bool(): Boolean = (int() ?: 0) != 0

    companion object {
        /** The fields of an UnknownRequest, whose text form is the message id, a NUL and the raw fields. */
        fun of(request: TwsRequest): RawFields =
            RawFields(request.toString().substringAfter('\u0000').split('\u0000').dropLast(1))
    }
}

/** The contract fields that reqMktData, reqContractDetails and reqHistoricalData send in the same order. */
data class RawContract(
    val conId: Int?, val symbol: String?, val secType: String?, val expiry: String?, val strike: XBigNum?,
    val right: String?, val multiplier: String?, val exchange: String?, val primaryExchange: String?,
    val currency: String?, val localSymbol: String?, val tradingClass: String?,
) {
    fun find(book: StandInState): List<Instrument> =
        book.find(conId, symbol, secType, expiry, strike?.takeIf { it.compareTo(XBigNum.ZERO) != 0 }, StandInMessages.right(right), currency, tradingClass)

    companion object {
        fun read(f: RawFields) = RawContract(
            f.int(), f.str(), f.str(), f.str(), f.dec(), f.str(), f.str(), f.str(), f.str(), f.str(), f.str(), f.str(),
        )
    }
}

/**
 * Registered last: takes every request no earlier handler took. Handlers for the raw requests get the
 * fields and the session state.
 */
class RawRequestServerCommand(
    private val rawHandlers: Map<Int, (RawFields, TwsCommunicationState) -> List<TwsResponse>>,
) : TypedTwsServerCommand<TwsRequest>(TwsRequest::class) {

    override fun handle(request: TwsRequest, state: TwsCommunicationState): Flow<TwsResponse> = flow {
        val raw = request.javaClass.simpleName == "UnknownRequest"
        val handler = if (raw) rawHandlers[request.messageId] else null
        if (handler != null) {
            // A request misread here gets TWS's error for it; the session goes on.
            runCatching { handler(RawFields.of(request), state) }.getOrElse { e ->
                logger.warn(e) { "Anfrage ${request.messageId} nicht lesbar: ${request.toString().replace('\u0000', '|')}" }
                val requestId = runCatching { RawFields.of(request).let { if (request.messageId != 20) it.int(); it.int() } }.getOrNull() ?: -1
                listOf(StandInMessages.error(requestId, 321, "Error validating request.-'${request.messageId}' : cause - ${e.message}"))
            }.forEach { emit(it) }
        } else {
            val requestId = if (raw) runCatching { RawFields.of(request).let { it.int(); it.int() } }.getOrNull() ?: -1 else requestIdOf(request)
            emit(StandInMessages.error(requestId, 321,
                "Error validating request.-'${request.messageId}' : cause - The API request " +
                    "${if (raw) "with message id ${request.messageId}" else request.javaClass.simpleName} is not supported"))
        }
    }

    private companion object {
        val logger = io.github.oshai.kotlinlogging.KotlinLogging.logger {}
    }

    /** The request id of a parsed request, by the name TWS's requests give it. */
    private fun requestIdOf(request: TwsRequest): Int =
        listOf("getRequestId", "getTickerId", "getReqId", "getId").firstNotNullOfOrNull { name ->
            runCatching { request.javaClass.getMethod(name).invoke(request) as? Int }.getOrNull()
        } ?: -1
}

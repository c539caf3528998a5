/*
 * Writes the contract details request: version 8, request id, the full contract description, then
 * includeExpired and the security id pair. One more field, issuerId, is appended depending on the
 * server version stored in state.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.toTwsApi

/**
 * Asks for the details of every contract that matches [contract] (message id 9); answered by
 * ContractDetailsResponses and a ContractDetailsEndResponse with the same request id.
 */
class ReqContractDetailsRequest(
    val requestId: Int,
    val contract: IContract,
    val includeExpired: Boolean? = null,
    val secIdType: String? = null,
    val secId: String? = null,
    val issuerId: String? = null,
) : TwsRequest {

    override val messageId: Int get() = 9

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // Needs the server version stored by ConnectedResponse.parse. Before the handshake
        // apiVersion is null and the !! throws before anything is written.
        val sv = state.apiVersion!!
        ostream.writeInt(VERSION)
        ostream.writeInt(requestId)
        ostream.writeInt(contract.conId)
        ostream.writeString(contract.symbol)
        ostream.writeString(contract.secType)
        ostream.writeString(contract.lastTradeDateOrContractMonth)
        ostream.writeDecimal(contract.strike)
        ostream.writeString(contract.right?.toTwsApi())
        ostream.writeString(contract.multiplier)
        ostream.writeString(contract.exchange)
        ostream.writeString(contract.primaryExchange)
        ostream.writeString(contract.currency)
        ostream.writeString(contract.localSymbol)
        ostream.writeString(contract.tradingClass)
        // A null includeExpired goes out as false, the same as an explicit false.
        ostream.writeBoolean(includeExpired ?: false)
        ostream.writeString(secIdType)
        ostream.writeString(secId)
        // issuerId is sent only to servers at or above MIN_SERVER_VER_BOND_ISSUERID. For older
        // servers the field is left off, and a given issuerId is not sent.
        if (sv >= TwsApiVersion.MIN_SERVER_VER_BOND_ISSUERID.number) ostream.writeString(issuerId)
    }

    override fun toString(): String = "reqContractDetails(requestId = $requestId, contract = $contract, includeExpired = $includeExpired)"

    private companion object {
        const val VERSION = 8
    }
}

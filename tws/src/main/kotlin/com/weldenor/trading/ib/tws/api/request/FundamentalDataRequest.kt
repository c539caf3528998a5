/*
 * Writes the fundamental data request as one fixed sequence after the message id: version, request
 * id, part of the contract's fields, the report type's ibValue and an empty option list. It reads
 * nothing from state, so the layout is the same for every server version.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.ReportType

/**
 * Asks for the Reuters fundamental data report [reportType] of [contract] (message id 52, version 2); answered
 * by a FundamentalDataResponse holding the report's XML.
 */
class FundamentalDataRequest(
    val reqId: Int,
    val contract: IContract,
    val reportType: ReportType,
) : TwsRequest {

    override val messageId: Int get() = 52

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // The field layout below belongs to VERSION 2, so changing either one means checking the
        // other.
        ostream.writeInt(VERSION)
        ostream.writeInt(reqId)
        // Only these contract fields are sent: expiry, strike, right, multiplier and trading class
        // of the contract are not part of this message.
        ostream.writeInt(contract.conId)
        ostream.writeString(contract.symbol)
        ostream.writeString(contract.secType)
        ostream.writeString(contract.exchange)
        ostream.writeString(contract.primaryExchange)
        ostream.writeString(contract.currency)
        ostream.writeString(contract.localSymbol)
        ostream.writeString(reportType.ibValue)
        // fundamentalDataOptions: no tag/value options
        ostream.writeString("")
    }

    override fun toString(): String = "reqFundamentalData(reqId = $reqId, contract = $contract, reportType = $reportType)"

    private companion object {
        const val VERSION = 2
    }
}

/*
 * Holds a list of account id and family code pairs decoded from a TwsInputStream by Parser, and
 * writes them back with writeParameter as a count followed by each pair in the order the parser
 * reads them.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

class FamilyCodesResponse(
    val familyCodes: List<FamilyCode>
) : TwsResponse {
    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(familyCodes.size)
        for (familyCode in familyCodes) {
            ostream.writeStringNotNull(familyCode.accountId)
            // The family code may be null, so it uses writeString, while the account id must be
            // present.
            ostream.writeString(familyCode.familyCode)
        }
    }

    override fun toString(): String {
        return "familyCodes([${familyCodes.joinToString { "(" + it.accountId + ", " + it.familyCode + ")" }}])"
    }

    object Parser : TwsResponse.Parser {
        override val messageId: Int
            get() = 78

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): FamilyCodesResponse {
            val count = istream.readIntNotNull()
            // A count of zero, or a negative one, yields an empty range and so an empty list.
            val familyCodes = (0 until count).map {
                val accountId = istream.readStringNotNull()
                val familyCode = istream.readString()
                FamilyCode(accountId, familyCode)
            }

            return FamilyCodesResponse(familyCodes)
        }
    }

    data class FamilyCode(
        val accountId: String,
        val familyCode: String?
    )
}

/*
 * Writes a SecurityDefinitionOptionalParameterResponse by copying it into a CachedOptionParams and
 * letting that type's generated serializer encode it, and on read decodes a CachedOptionParams and
 * copies it back. Strikes are stored as their toString text and parsed back with toXBigNum, so a
 * strike's value only comes back unchanged as far as toString and toXBigNum agree.
 */
package com.weldenor.trading.ib.tws.contract.cache.serializer

import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.ib.tws.api.response.SecurityDefinitionOptionalParameterResponse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object SecurityDefinitionOptionalParameterResponseSerializer : KSerializer<SecurityDefinitionOptionalParameterResponse> {
    private val delegate = CachedOptionParams.serializer()

    /**
     * Reusing the delegate's descriptor makes the encoded shape exactly that of
     * CachedOptionParams, field names included.
     */
    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: SecurityDefinitionOptionalParameterResponse) {
        // lastTradingDates is stored under the name expirations, and deserialize maps it back.
        val cached = CachedOptionParams(
            requestId = value.requestId,
            exchange = value.exchange,
            underlyingConId = value.underlyingConId,
            tradingClass = value.tradingClass,
            multiplier = value.multiplier,
            expirations = value.lastTradingDates,
            strikes = value.strikes.map { x -> x.toString() },
        )
        delegate.serialize(encoder, cached)
    }

    override fun deserialize(decoder: Decoder): SecurityDefinitionOptionalParameterResponse {
        val cached = delegate.deserialize(decoder)
        return SecurityDefinitionOptionalParameterResponse(
            requestId = cached.requestId,
            exchange = cached.exchange,
            underlyingConId = cached.underlyingConId,
            tradingClass = cached.tradingClass,
            multiplier = cached.multiplier,
            lastTradingDates = cached.expirations,
            strikes = cached.strikes.map { x -> x.toXBigNum() }
        )
    }
}

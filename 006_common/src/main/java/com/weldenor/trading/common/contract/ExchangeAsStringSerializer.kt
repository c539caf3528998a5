/*
 * Encodes an Exchange as its plain name string and decodes by constructing a new Exchange, so the
 * constructor checks run on all input.
 */
package com.weldenor.trading.common.contract

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ExchangeAsStringSerializer : KSerializer<Exchange> {
    /**
     * Declared as a primitive STRING, so formats such as JSON emit a bare string, not an object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(
            "com.weldenor.trading.common.contract.ExchangeAsStringSerializer",
            PrimitiveKind.STRING
        )
    /**
     * Decoding "cme" or an empty string throws IllegalArgumentException from the Exchange init
     * block; no case normalisation happens.
     */
    override fun deserialize(decoder: Decoder): Exchange = Exchange(decoder.decodeString())
    override fun serialize(encoder: Encoder, value: Exchange) {
        // toString returns the name, so output round-trips through deserialize.
        encoder.encodeString(value.toString())
    }
}

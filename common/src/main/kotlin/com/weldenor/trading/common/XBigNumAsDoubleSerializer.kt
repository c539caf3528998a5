package com.weldenor.trading.common

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes the value as a JSON number (a Double); reading goes through the Double's decimal text, so 0.1
 * comes back as exactly 0.1.
 */
object XBigNumAsDoubleSerializer : KSerializer<XBigNum> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.weldenor.trading.common.XBigNumAsDoubleSerializer", PrimitiveKind.DOUBLE)

    override fun deserialize(decoder: Decoder): XBigNum = decoder.decodeDouble().toXBigNum()

    override fun serialize(encoder: Encoder, value: XBigNum) {
        // Digits beyond a Double's precision are rounded away here, so a value like
        // 0.12345678901234567891 comes back shorter.
        encoder.encodeDouble(value.toDouble())
    }
}

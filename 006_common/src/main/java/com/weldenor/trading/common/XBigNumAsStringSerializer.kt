/*
 * Serializes XBigNum as its decimal string and reads it back through String.toXBigNum, so a value
 * round-trips through text without passing through a Double. The descriptor declares a primitive
 * STRING kind under the serializer's fully qualified name.
 */
package com.weldenor.trading.common

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object XBigNumAsStringSerializer : KSerializer<XBigNum> {

    override fun deserialize(decoder: Decoder): XBigNum =
        decoder.decodeString().toXBigNum()

    override val descriptor: SerialDescriptor
        get() = PrimitiveSerialDescriptor(
            "com.weldenor.trading.common.XBigNumAsStringSerializer",
            PrimitiveKind.STRING
        )

    override fun serialize(encoder: Encoder, value: XBigNum) {
        encoder.encodeString(value.toString())
    }
}

package com.weldenor.trading.common

import com.weldenor.trading.common.bignum.XBigNum
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.contextual

/** Instant as ISO-8601 text. */
private object InstantIsoSerializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.weldenor.trading.common.InstantIsoSerializer", PrimitiveKind.STRING)

    /**
     * Text that is not ISO-8601 makes parse throw, which fails the whole decode.
     */
    override fun deserialize(decoder: Decoder): Instant = Instant.parse(decoder.decodeString())

    override fun serialize(encoder: Encoder, value: Instant) {
        // toString writes ISO-8601 in UTC, which parse reads back as the same instant.
        encoder.encodeString(value.toString())
    }
}

/**
 * The project's JSON: XBigNum as exact text, instants and dates as ISO-8601 text for the fields marked
 * `@Contextual`; unknown keys are ignored so that older readers accept newer data.
 */
val weldenorSerializer: Json = Json {
    ignoreUnknownKeys = true
    serializersModule = SerializersModule {
        contextual(XBigNum::class, XBigNumAsStringSerializer)
        contextual(Instant::class, InstantIsoSerializer)
        contextual(LocalDate::class, LocalDateIso8601Serializer)
    }
}

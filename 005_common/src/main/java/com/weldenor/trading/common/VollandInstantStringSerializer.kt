/*
 * Converts Instants to and from a text timestamp with second precision and no zone, always read
 * and written as UTC. serialize drops fractions of a second, so an instant with 500 ms after the
 * second comes back without them.
 */
package com.weldenor.trading.common

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toJavaLocalDateTime
import kotlinx.datetime.toKotlinLocalDateTime
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@OptIn(ExperimentalTime::class)
object VollandInstantStringSerializer : KSerializer<Instant> {
    /**
     * Has no zone or offset field, which is why both directions fix the zone to UTC.
     */
    val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    override val descriptor: SerialDescriptor
        get() = PrimitiveSerialDescriptor("com.weldenor.trading.common.VollandInstantStringSerializer", PrimitiveKind.STRING)

    /**
     * Throws DateTimeParseException if the text does not match the pattern exactly.
     */
    override fun deserialize(decoder: Decoder): Instant =
        LocalDateTime.parse(decoder.decodeString(), formatter).toKotlinLocalDateTime().toInstant(TimeZone.UTC)

    override fun serialize(encoder: Encoder, value: Instant) {
        encoder.encodeString(value.toLocalDateTime(TimeZone.UTC).toJavaLocalDateTime().format(formatter))
    }
}

package com.weldenor.trading.lot.relay.wire

import kotlinx.serialization.json.Json

/**
 * JSON-Kodierung der Relay-Frames: ein Objekt je Frame, der Typ steht im Feld `t`
 * (`host`, `open`, `stream`, `bind`, `data`, `close`, `ping`, `pong`, `error`).
 * Felder mit Default-Wert und null-Felder werden weggelassen; unbekannte Felder ignoriert.
 */
object FrameCodec {
    val json: Json = Json {
        // The frame type travels in `t`, as the class discriminator.
        classDiscriminator = "t"
        ignoreUnknownKeys = true
        // Null fields and fields left at their defaults are omitted, so decoding relies on every
        // omitted field having a default.
        explicitNulls = false
        encodeDefaults = false
    }

    fun encode(frame: Frame): String = json.encodeToString(Frame.serializer(), frame)

    /** @throws kotlinx.serialization.SerializationException bei ungültiger Eingabe. */
    fun decode(text: String): Frame = json.decodeFromString(Frame.serializer(), text)

    /** Liefert null statt einer Ausnahme bei ungültiger Eingabe. */
    fun decodeOrNull(text: String): Frame? = try {
        decode(text)
    } catch (_: Exception) {
        // Any decoding failure gives null, including an unknown value in `t`.
        null
    }
}

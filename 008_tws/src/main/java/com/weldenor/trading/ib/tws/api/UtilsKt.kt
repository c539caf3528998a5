/*
 * Helpers for the TWS connection: string quoting, big-endian int encoding, hex and single-byte
 * text conversion, mapping TWS time-zone names to kotlinx-datetime zones, and reading responses
 * from a socket. The socket's read channel becomes a cold Flow that parses one response per loop
 * iteration through ResponseParser with the shared TwsCommunicationState.
 */
package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.openReadChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readByte
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.datetime.TimeZone

/**
 * A null receiver becomes the bare word null; any other value is wrapped in double quotes without
 * escaping its contents.
 */
fun String?.toSourceCode(): String {
    return if (null == this) "null" else "\"$this\""
}

const val INT_MAX_STRING = "2147483647"
const val DOUBLE_MAX_STRING = "1.7976931348623157E308"

/**
 * Most significant byte first, so 258 gives 00 00 01 02.
 */
fun intToBigEndian(n: Int): ByteArray {
    return ByteArray(4).apply {
        this[0] = (n ushr 24).toByte()
        this[1] = (n ushr 16).toByte()
        this[2] = (n ushr 8).toByte()
        this[3] = (n ushr 0).toByte()
    }
}

private val logger = KotlinLogging.logger {}

fun ByteArray.toHexString(): String {
    return joinToString("") {
        // toUByte keeps negative bytes positive, so -1 gives "ff" and 10 gives "a", which is
        // padded to "0a".
        it.toUByte().toString(16).let { if (it.length == 1) "0$it" else it }
    }
}

fun String.decodeHex(): ByteArray {
    require(length % 2 == 0) { "Must have an even length" }
    // Each two-character pair is read in base 16, so "0aff" gives [10, -1].
    return chunked(2)
        .map { it.toInt(16).toByte() }
        .toByteArray()
}

// Each byte is taken as unsigned and mapped to the character with that code.
fun ByteArray.toIso8859String(): String {
    val content = StringBuilder()
    this.forEach {
        content.append(it.toUByte().toInt().toChar())
    }
    return content.toString()
}

/**
 * Known German and English names are mapped explicitly, and any other name is passed to
 * TimeZone.of.
 */
fun getTimeZoneFromTws(s: String) = when (s) {
    "Westeuropäische Zeit", "Westeuropäische Normalzeit", "WEZ" -> TimeZone.of("WET")
    "Osteuropäische Normalzeit" -> TimeZone.of("EET")
    "Mitteleuropäische Normalzeit", "Central European Standard Time" -> TimeZone.of("CET")
    "EST" -> TimeZone.of("America/New_York")
    "Britische Sommerzeit" -> TimeZone.of("Europe/London")
    else -> try {
        TimeZone.of(s)
    } catch (e: Exception) {
        logger.warn { "Unbekannte Zeitzone '$s'" }
        TODO("Unbekannte Zeitzone '$s'")
    }
}

fun main() {
    val zone = TimeZone.of("EST")
    println(zone)
}

fun Socket.openResponseFlow(
    state: TwsCommunicationState,
    channelReader: (suspend (ByteReadChannel) -> Byte) = { channel -> channel.readByte() }
): Flow<TwsResponse> = openReadChannel().responseFlow(state, channelReader)

fun ByteReadChannel.responseFlow(
    state: TwsCommunicationState,
    channelReader: (suspend (ByteReadChannel) -> Byte) = { channel -> channel.readByte() }
): Flow<TwsResponse> {
    val channelFromTws = this
    return flow {
        while (true) {
            // This suspends until bytes arrive or the channel closes, and the closed check then
            // ends the flow.
            channelFromTws.awaitContent()
            if (channelFromTws.isClosedForRead) break
            // Every byte the parser reads comes from channelReader.
            val stream = object : TwsInputStream {
                override suspend fun readRawByte(): Byte = channelReader(channelFromTws)
            }

            val response = ResponseParser.readResponse(stream, state)
            emit(response)
        }
    }
}

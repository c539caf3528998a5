/*
 * Shared helpers for byte and hex conversion, ISO-8859-1 string mapping, lookup of TWS time zone
 * names, and a coroutine flow that turns socket bytes into parsed responses. openResponseFlow
 * wraps the socket's read channel in a TwsInputStream and hands it, with the shared communication
 * state, to ResponseParser. It emits each result until the channel is closed for reading.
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

fun String?.toSourceCode(): String {
    return if (this != null) "\"$this\"" else "null"
}

/**
 * Most significant byte first, so 260 gives 00 00 01 04.
 */
fun intToBigEndian(n: Int): ByteArray {
    val bytes = ByteArray(4)
    bytes[0] = (n ushr 24).toByte()
    bytes[1] = (n ushr 16).toByte()
    bytes[2] = (n ushr 8).toByte()
    bytes[3] = (n ushr 0).toByte()
    return bytes
}

fun ByteArray.toHexString(): String {
    return buildString {
        this@toHexString.forEach {
            // Single-digit values are padded with a leading zero, so 10 becomes "0a".
            it.toUByte().toString(16).run {
                append(
                    if (length == 1) {
                        "0"
                    } else {
                        ""
                    }
                )
                append(this)
            }
        }
    }
}

fun String.decodeHex(): ByteArray {
    require(length % 2 == 0) { "Must have an even length" }

    // Each two-character chunk is parsed in base 16, so "ff" gives -1 as a signed byte.
    return chunked(2)
        .map { it.toInt(16).toByte() }
        .toByteArray()
}

fun ByteArray.toIso8859String(): String {
    return buildString {
        this@toIso8859String.forEach {
            // Masking with 0xFF maps byte -1 to char 255, matching ISO-8859-1 code points.
            append((it.toInt() and 0xFF).toChar())
        }
    }
}

// Maps the (partly localized) time zone names reported by TWS to zone ids
fun getTimeZoneFromTws(s: String): TimeZone {
    return when (s) {
        "Central European Standard Time" -> TimeZone.of("CET")
        "Mitteleuropäische Normalzeit" -> TimeZone.of("CET")
        "Westeuropäische Zeit" -> TimeZone.of("WET")
        "Westeuropäische Normalzeit" -> TimeZone.of("WET")
        "Osteuropäische Normalzeit" -> TimeZone.of("EET")
        "WEZ" -> TimeZone.of("WET")
        "EST" -> TimeZone.of("America/New_York")
        "Britische Sommerzeit" -> TimeZone.of("Europe/London")
        else -> {
            try {
                TimeZone.of(s)
            } catch (e: Exception) {
                logger.warn { "Unbekannte Zeitzone '$s'" }
                TODO("Unbekannte Zeitzone '$s'")
            }
        }
    }
}

private val logger = KotlinLogging.logger {}

fun Socket.openResponseFlow(
    state: TwsCommunicationState,
    // reads a single raw byte from the channel
    channelReader: suspend ByteReadChannel.() -> Byte = ByteReadChannel::readByte,
): Flow<TwsResponse> =
    flow {
        val channelFromTws = openReadChannel()
        while (true) {
            // Suspends until data arrives or the channel closes, and the closed check then ends
            // the flow.
            channelFromTws.awaitContent()
            if (channelFromTws.isClosedForRead) break
            // A fresh stream per response passes each byte read to channelReader, which callers
            // can replace.
            val stream = object : TwsInputStream {
                override suspend fun readRawByte(): Byte {
                    return channelReader(channelFromTws)
                }
            }
            val response = ResponseParser.readResponse(stream, state)
            emit(response)
        }
    }

fun main() {
    val zone = TimeZone.of("EST")
    println(zone)
}

const val INT_MAX_STRING = "2147483647"
const val DOUBLE_MAX_STRING = "1.7976931348623157E308"

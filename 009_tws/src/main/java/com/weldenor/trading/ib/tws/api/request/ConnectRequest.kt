/*
 * Encodes and decodes the handshake message that offers an API version range. writeParameter sends
 * the text v<min>..<max> as ISO-8859-1 bytes after a raw int holding its length. parseParameter
 * reads that length, then exactly that many bytes, and rebuilds the request from the two numbers.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toIso8859String

/**
 * ConnectRequest wird ausnahmsweise ohne Nachrichtenkennung gesendet ohne Prüfung, ob die gespeicherte
 * Version unterstützt wird
 */
class ConnectRequest(
        val minApiVersion: Int,
        val maxApiVersion: Int
) : TwsRequest {
    override val messageId: Int?
        get() = null

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // For min 100 and max 176 this yields v100..176, so the length written is 9.
        val strAcceptedVersionRange = "v$minApiVersion..$maxApiVersion"
        ostream.writeRawInt(strAcceptedVersionRange.length)
        ostream.writeByteArray(strAcceptedVersionRange.toByteArray(Charsets.ISO_8859_1))
    }

    override fun toString(): String {
        return "connect(minApiVersion = $minApiVersion, maxApiVersion = $maxApiVersion)"
    }

    companion object {
        /**
         * "API" als ASCII-Bytes, gefolgt von einem Null-Byte
         */
        const val MAGIC_START_SEQUENCE = 0x41504900

        suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): ConnectRequest {
            val length = istream.readRawInt()
            val bytes = istream.readByteArray(length)
            val str = bytes.toIso8859String()
            // find takes the first match anywhere in the text and captures both digit runs; if
            // nothing matches, it raises an error naming the text.
            val result = Regex("v(\\d+)..(\\d+)").find(str)
                    ?: throw IllegalArgumentException("$str ist kein gültiger Versionbereich.")

            val (minVersion, maxVersion) = result.destructured
            return ConnectRequest(minVersion.toInt(), maxVersion.toInt())
        }
    }
}

/*
 * Encodes and decodes the connect handshake payload, a length-prefixed ISO-8859-1 text
 * "v<min>..<max>" naming the accepted API version range; writeParameter writes the length and then
 * the bytes, and parseParameter reads them in the same order.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsCharset
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toIso8859String

class ConnectRequest(val minApiVersion: Int, val maxApiVersion: Int) : TwsRequest {
	override val messageId: Int? get() = null

	override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
		val strAcceptedVersionRange = "v$minApiVersion..$maxApiVersion"
		// The character count equals the byte count because ISO-8859-1 uses one byte per
		// character; for 100..176 the text is "v100..176", length 9.
		ostream.writeRawInt(strAcceptedVersionRange.length)
		val bs = TwsCharset.ISO_8859_1.encode(strAcceptedVersionRange)
		ostream.writeByteArray(bs)
	}

	override fun toString() = "connect(minApiVersion = $minApiVersion, maxApiVersion = $maxApiVersion)"

	companion object {
		const val MAGIC_START_SEQUENCE = 0x41504900

		suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): ConnectRequest {
			val length = istream.readRawInt()
			// A negative length throws IllegalArgumentException before any bytes are read.
			require(length >= 0) { "$length ist keine gültige Länge für einen Versionbereich." }
			val str = istream.readByteArray(length).toIso8859String()
			// find matches anywhere in the text; for "v100..176" the groups give 100 and 176.
			val range = requireNotNull(Regex("v(\\d+)..(\\d+)").find(str)) { "$str ist kein gültiger Versionbereich." }
			val (minVersion, maxVersion) = range.destructured
			return ConnectRequest(minVersion.toInt(), maxVersion.toInt())
		}
	}
}

/*
 * Turns a pairing offer into a query-style URI for a QR code and parses it back. toUri writes the
 * relay URL percent-encoded and every byte field as Base64Url. parse splits the query, looks up
 * each required key and reverses both encodings.
 */
package com.weldenor.trading.lot.relay.pairing

import com.weldenor.trading.lot.relay.crypto.Base64Url
import com.weldenor.trading.lot.relay.crypto.SuiteId
import com.weldenor.trading.lot.relay.protocol.Protocol

/**
 * QR-Payload des Phone-Relay. Kodiert den Offer als `lotpair://1?...`-URI.
 */
class QrPayload(
    val relayUrl: String,
    val suite: SuiteId,
    val sid: ByteArray,
    val dePub: ByteArray,
    val dIdPub: ByteArray,
    val ps: ByteArray,
    val exp: Long,
) {
    fun toUri(): String = buildString {
        append(Protocol.QR_SCHEME).append("://").append(1).append('?')
        // Percent-encoding keeps '&' and '=' in the relay URL from being read as separators by
        // parse.
        append("r=").append(percentEncode(relayUrl))
        append("&s=").append(suite.wire)
        append("&sid=").append(Base64Url.encode(sid))
        append("&dep=").append(Base64Url.encode(dePub))
        append("&did=").append(Base64Url.encode(dIdPub))
        append("&ps=").append(Base64Url.encode(ps))
        append("&exp=").append(exp)
    }

    companion object {
        /** Parst einen `lotpair://1?...`-URI. @throws IllegalArgumentException bei Fehler. */
        fun parse(uri: String): QrPayload {
            val head = "lotpair://1?"
            require(uri.startsWith(head)) { "kein lotpair-URI der Version 1" }
            // Each pair splits at its first '='. With duplicate keys, associate keeps the last
            // value, and unknown keys are ignored.
            val params = uri.removePrefix(head).split('&').associate { kv ->
                val eq = kv.indexOf('=')
                require(eq > 0) { "ungültiger Query-Parameter" }
                kv.substring(0, eq) to kv.substring(eq + 1)
            }
            fun req(k: String) = params[k] ?: throw IllegalArgumentException("QR-Feld '$k' fehlt")
            val relay = percentDecode(req("r"))
            val suite = requireNotNull(SuiteId.fromWire(req("s"))) { "unbekannte Pairing-Suite" }
            // A non-numeric exp throws NumberFormatException, itself an IllegalArgumentException,
            // so parse failures share that type.
            return QrPayload(
                relayUrl = relay,
                suite = suite,
                sid = Base64Url.decode(req("sid")),
                dePub = Base64Url.decode(req("dep")),
                dIdPub = Base64Url.decode(req("did")),
                ps = Base64Url.decode(req("ps")),
                exp = req("exp").toLong(),
            )
        }

        private val unreserved = (('a'..'z') + ('A'..'Z') + ('0'..'9') + listOf('-', '.', '_', '~')).toSet()

        /** RFC-3986-Percent-Encoding (Unreserved bleibt roh). */
        internal fun percentEncode(s: String): String = buildString {
            for (b in s.encodeToByteArray()) {
                // Bytes of 0x80 and up are negative, so their char is outside the unreserved set
                // and always gets encoded.
                val c = b.toInt().toChar()
                if (c in unreserved) {
                    append(c)
                } else {
                    // OR with 0x100 forces three hex digits, so dropping the first leaves a
                    // zero-padded pair: space 0x20 gives "120", then "%20".
                    append('%').append(((b.toInt() and 0xFF) or 0x100).toString(16).substring(1).uppercase())
                }
            }
        }

        /** Inverse von [percentEncode] (liest %HH). */
        internal fun percentDecode(s: String): String {
            // Bytes are decoded as UTF-8 only at the end, so sequences like %C3%A4 rejoin into one
            // character.
            val out = ArrayList<Byte>(s.length)
            var i = 0
            while (i < s.length) {
                val c = s[i]
                if (c == '%') {
                    // A trailing "%4" fails here, while non-hex digits fail in toInt.
                    require(i + 2 < s.length) { "ungültige Percent-Kodierung" }
                    val hi = s.substring(i + 1, i + 3)
                    out.add(hi.toInt(16).toByte())
                    i += 3
                } else {
                    out.add(c.code.toByte())
                    i++
                }
            }
            return out.toByteArray().decodeToString()
        }
    }
}

package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.TwsLocalDateTimeFormat
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toLocalDateTime
import com.weldenor.trading.ib.tws.api.toTwsString
import kotlinx.datetime.LocalDateTime

/**
 * TWS's answer to the ConnectRequest: the negotiated server (API) version and the connection time as
 * `yyyyMMdd HH:mm:ss <time zone>`. It carries no message id.
 */
class ConnectedResponse(
    val apiVersion: Int,
    val localDateTime: LocalDateTime,
    val timeZoneDescription: String,
) : TwsResponse {

    /**
     * The handshake answer comes before message framing, so there is no id and no Parser; it is
     * read through parse.
     */
    override val messageId: Int?
        get() = null

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(apiVersion)
        // Writes the same "date time zone" text that CONNECTION_TIME reads, with one space.
        ostream.writeString("${localDateTime.toTwsString(TwsLocalDateTimeFormat.SINGLE_SPACE)} $timeZoneDescription")
    }

    override fun toString(): String =
        "connected(apiVersion = $apiVersion, localDateTime = $localDateTime, timeZone = $timeZoneDescription)"

    companion object {
        /**
         * An 8-digit date, a blank and hh:mm:ss, then an optional blank and the rest as zone. The
         * zone is empty when nothing follows.
         */
        private val CONNECTION_TIME = Regex("""(\d{8} \d{2}:\d{2}:\d{2}) ?(.*)""")

        /**
         * Reads the handshake answer (the frame length is already read) and stores version and time in
         * [state], so the frames that follow are parsed for that version.
         */
        suspend fun parse(istream: TwsInputStream, state: TwsCommunicationState): ConnectedResponse {
            val apiVersion = istream.readIntNotNull()
            // Trimmed so surrounding blanks neither break the match nor end up in the zone.
            val time = istream.readStringNotNull().trim()
            // Text that does not match fails the handshake with IllegalArgumentException.
            val (dateTime, timeZone) = CONNECTION_TIME.matchEntire(time)?.destructured
                ?: throw IllegalArgumentException("'$time' ist keine Verbindungszeit der TWS.")
            val response = ConnectedResponse(
                apiVersion,
                dateTime.toLocalDateTime(TwsLocalDateTimeFormat.SINGLE_SPACE),
                timeZone,
            )
            // Must be stored before any further frame is read or written, since requests and
            // parsers take state.apiVersion!! to pick their fields.
            state.apiVersion = response.apiVersion
            state.twsLocalDateTime = response.localDateTime
            state.twsTimeZoneDescription = response.timeZoneDescription
            return response
        }
    }
}

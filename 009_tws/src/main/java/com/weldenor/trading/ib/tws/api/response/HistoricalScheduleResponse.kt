/*
 * Holds a reply describing a historical trading schedule: a request id, overall start and end
 * strings, a time zone, and a list of sessions, each with start and end strings and a reference
 * date. The companion Parser reads fields in a fixed order: id, start, end, zone, session count,
 * then three strings per session. writeParameter emits the same sequence, so the two must change
 * together. Only reference dates are converted, with fromTwsToLocalDate on read and toTwsString on
 * write; the other date-time strings pass through as text.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.fromTwsToLocalDate
import com.weldenor.trading.ib.tws.api.toTwsString
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

import kotlinx.datetime.LocalDate

class HistoricalScheduleResponse(
    override val requestId: Int,
    val startDateTime: String,
    val endDateTime: String,
    val timeZone: String,
    val sessions: List<HistoricalSession>
) : TwsResponseWithRequestId {

    companion object Parser : TwsResponse.Parser {
        override val messageId: Int = 106

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): HistoricalScheduleResponse {
            val requestId = istream.readIntNotNull()
            val startDateTime = istream.readStringNotNull()
            val endDateTime = istream.readStringNotNull()
            val timeZone = istream.readStringNotNull()
            // The count must be read before the sessions. A count of zero, or a negative one,
            // yields an empty range and so an empty list.
            val sessionsCount = istream.readIntNotNull()
            // map runs its iterations in order, and each one consumes exactly three strings, e.g.
            // a count of 2 reads six strings.
            val sessions = (0 until sessionsCount).map {
                val sessionStart = istream.readStringNotNull()
                val sessionEnd = istream.readStringNotNull()
                val refDate = istream.readStringNotNull().fromTwsToLocalDate()
                HistoricalSession(sessionStart, sessionEnd, refDate)
            }
            return HistoricalScheduleResponse(requestId, startDateTime, endDateTime, timeZone, sessions)
        }
    }

    override val messageId: Int
        get() = Parser.messageId

    data class HistoricalSession(
        val startDateTime: String,
        val endDateTime: String,
        val refDate: LocalDate
    )

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(requestId)
        ostream.writeString(startDateTime)
        ostream.writeString(endDateTime)
        ostream.writeString(timeZone)
        /**
         * The size goes first so a reader knows how many string triples follow.
         */
        ostream.writeInt(sessions.size)
        for (session in sessions) {
            ostream.writeString(session.startDateTime)
            ostream.writeString(session.endDateTime)
            ostream.writeString(session.refDate.toTwsString())
        }
    }

    override fun toString(): String = buildString {
        append("historicalSchedule(")
        append("requestId = $requestId, ")
        append("startDateTime = '$startDateTime', ")
        append("endDateTime = '$endDateTime', ")
        append("timeZone = '$timeZone', ")
        append("sessions = [")
        // joinToString separates sessions with ", ", and refDate appears in LocalDate's own text
        // form, not the wire form.
        append(sessions.joinToString { "HistoricalSession(startDateTime = '${it.startDateTime}', endDateTime = '${it.endDateTime}', refDate = '${it.refDate}')" })
        append("]")
        append(")")
    }
}

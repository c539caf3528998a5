/*
 * Asks the API for the trading sessions of one contract and turns the reply into a
 * HistoricalSchedule. The constructor checks the duration limits, so a bad window fails before
 * anything is sent. Each call to execute takes a request id from the shared communication state
 * and subscribes to the response flow. Only then does it write a historical-data request that asks
 * for the schedule. It then waits for the first schedule reply carrying that id and converts its
 * local timestamps to instants in the time zone the reply names.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.TwsLocalDateTimeFormat
import com.weldenor.trading.ib.tws.api.request.ReqHistoricalDataRequest
import com.weldenor.trading.ib.tws.api.response.HistoricalScheduleResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toLocalDateTime
import com.weldenor.trading.ib.tws.api.toTwsString
import com.weldenor.trading.ib.tws.api.type.BarSize
import com.weldenor.trading.ib.tws.api.type.HistoricalSchedule
import com.weldenor.trading.ib.tws.api.type.HistoricalSession
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.TimePeriod
import com.weldenor.trading.ib.tws.api.type.WhatToShow

import kotlin.time.Instant

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Holt die verfügbaren Börsen-Sitzungen eines Instruments innerhalb des angegebenen [duration]-Fensters.
 *
 * @param contract das abzufragende Instrument.
 * @param includeExpired Gibt an, ob abgelaufene Instrumente einbezogen werden.
 * @param endDateTime Das Ende der zu analysierenden Zeitspanne, wird in UTC an TWS übergeben.
 * @param duration Dauer in der Vergangenheit, in der Daten gesucht werden sollen. Die folgenden Mengen-Einheiten
 * sind möglich:
 * - `SECONDS` - von 30 bis 86400 Sekunden (entspricht 24 Std.)
 * - `DAYS` - höchstens 365 Tage
 * - `WEEKS` - höchstens 52 Wochen
 * - `MONTHS` - höchstens 12 Monate
 * - `YEARS`
 */
data class HistoricalScheduleCommand(
    val contract: IContract,
    val includeExpired: Boolean? = null,
    val endDateTime: Instant? = null,
    val duration: TimePeriod? = null,
) : TwsCommand<HistoricalSchedule> {

    init {
        duration?.let { d ->
            when (d.unit) {
                // A null unit or YEARS is accepted with no bound on the count.
                null, TimePeriod.Unit.YEARS -> {}
                TimePeriod.Unit.MINUTES -> throw IllegalArgumentException("Zeitspannen in Minutes werden von HistoricalScheduleCommand nicht unterstützt, erlaubt sind MONTH, WEEKS, DAYS und SECONDS")

                // Each require throws IllegalArgumentException when it fails, so 13 months or 53
                // weeks is rejected here.
                TimePeriod.Unit.MONTHS -> require(d.count <= 12)
                TimePeriod.Unit.WEEKS -> require(d.count <= 52)
                TimePeriod.Unit.DAYS -> require(d.count <= 365)
                // Both bounds are inclusive: 30 and 86400 pass, while 29 and 86401 fail.
                TimePeriod.Unit.SECONDS -> {
                    require(d.count >= 30) { "SECONDS muss >= 30 Sekunden sein" }
                    require(d.count <= 86400) { "SECONDS muss <= 86400 Sekunden sein" }
                }
            }
        }
    }

    override suspend fun execute(
        streamToTws: TwsOutputStream, responseFlow: SharedFlow<Result<TwsResponse>>, state: TwsCommunicationState,
    ): HistoricalSchedule {
        // The same id goes into the request and is used to pick out this command's error and
        // schedule responses.
        val requestId = state.getAndIncrementNextValidId()
        // checkForErrorResponse comes before the type filter, so an error reply for this id can
        // still be seen. first() suspends until a matching schedule arrives and then stops
        // collecting.
        return responseFlow
            .onSubscription {
                // The request is written only once the subscription is active, so a fast reply
                // cannot be missed. A null end time stays null; otherwise it is sent as UTC
                // wall-clock time.
                val endDateTime = endDateTime?.toLocalDateTime(TimeZone.UTC)?.toTwsString(TwsLocalDateTimeFormat.WITH_DASH)
                // Besides the caller's contract, expiry flag, end and duration, every field is
                // fixed: daily bars, the schedule literal, rthOnly and formatDate of 1, and no
                // live updates.
                val request = ReqHistoricalDataRequest(
                    requestId = requestId,
                    contract = contract,
                    includeExpired = includeExpired,
                    endDateTime = endDateTime,
                    barSize = BarSize._1_day,
                    duration = duration?.toTwsString(),
                    rthOnly = 1,
                    whatToShow = WhatToShow.SCHEDULE.twsLiteral,
                    formatDate = 1,
                    keepUpToDate = false,
                    chartOptions = null,
                )
                RequestParser.writeRequest(streamToTws, request, state)
            }
            .dewrapExceptionAndThrow()
            .checkForErrorResponse(requestId, this)
            .filterIsInstance<HistoricalScheduleResponse>()
            .filterByRequestId(requestId)
            .first()
            .let { response ->
                val timeZone = TimeZone.of(response.timeZone)
                // The reply's timestamps are local to response.timeZone, which is resolved with
                // TimeZone.of. Both the range and each session are read in that zone.
                val begin = response.startDateTime.toLocalDateTime(TwsLocalDateTimeFormat.WITH_DASH).toInstant(timeZone)
                val end = response.endDateTime.toLocalDateTime(TwsLocalDateTimeFormat.WITH_DASH).toInstant(timeZone)
                // Sessions keep their order, and refDate passes through unchanged. An empty list
                // yields a schedule with no sessions.
                val sessions = response.sessions.map { session ->
                    HistoricalSession(
                        session.startDateTime.toLocalDateTime(TwsLocalDateTimeFormat.WITH_DASH).toInstant(timeZone),
                        session.endDateTime.toLocalDateTime(TwsLocalDateTimeFormat.WITH_DASH).toInstant(timeZone),
                        session.refDate,
                    )
                }
                HistoricalSchedule(begin, end, sessions)
            }
    }
}

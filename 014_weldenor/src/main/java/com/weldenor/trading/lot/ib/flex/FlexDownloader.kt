package com.weldenor.trading.lot.ib.flex

import com.weldenor.trading.lot.ib.flex.state.StatusXmlParser
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.delay
import mu.KotlinLogging
import java.io.ByteArrayInputStream
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeSource

class FlexDownloader(val token: String, val queryId: String) {

    internal val flexUrl: String
        get() = "${System.getenv("IB_FLEX_SERVICE_URL") ?: System.getProperty("IB_FLEX_SERVICE_URL") ?: "https://www.interactivebrokers.com/Universal/servlet"}/FlexStatementService.SendRequest?t=$token&q=$queryId&v=3"

    internal fun createDownloadUrl(url: String, referenceCode: String): String {
        // The query is appended with "?", so url must not already contain one.
        return "$url?q=$referenceCode&t=$token&v=3"
    }

    /**
     * Lädt einen Flex-Report von IBKR ab.
     *
     * Initiierung und Abholung werden bei vorübergehenden Fehlern wiederholt;
     * ob und wie lange gewartet wird, entscheidet [FlexRetryClass] —
     * nur rechtzeitig durch [maxWait] begrenzt.
     *
     * @return Roher, kompletter Report in XML String Format.
     */
    suspend fun download(maxWait: Duration = 10.minutes): String {

        // Each timeout is 600_000 ms (10 minutes), so a single request can take as long as the
        // default maxWait.
        val client = HttpClient {
            install(HttpTimeout) {
                requestTimeoutMillis = 600_000
                connectTimeoutMillis = 600_000
                socketTimeoutMillis = 600_000
            }
        }

        // use closes the client after both phases, also when an exception is thrown.
        client.use { httpClient ->
            // Der gemeinsame Deadline deckt Initiierung UND Abholung ab.
            val deadline = TimeSource.Monotonic.markNow() + maxWait

            // Phase 1: Report initiieren (SendRequest)
            val initStatus = pollFlex(deadline, phase = "Initiierung") {
                val response = httpClient.get(flexUrl).bodyAsText()

                // Zuerst Status prüfen, ob Flex Query akzeptiert wurde und einen ReferenceCode bekommen hat
                val initiateStatusResponse = StatusXmlParser.parse(ByteArrayInputStream(response.toByteArray()))

                // Any non-"Success" status goes through pollFlex. A non-numeric errorCode becomes
                // a null code for FlexRetryClass.of.
                if (initiateStatusResponse.status != "Success") {
                    throw FlexError(
                        code = initiateStatusResponse.errorCode?.toIntOrNull(),
                        message = "${initiateStatusResponse.errorMessage} (${initiateStatusResponse.errorCode})",
                    )
                }

                logger.debug("Flex Query ($queryId) erfolgreich initiiert.")
                initiateStatusResponse
            }

            // Phase 2: Report abholen
            return pollFlex(deadline, phase = "Abholung") {
                // The !! relies on phase 1 returning only a "Success" status. If url or
                // referenceCode is missing, the NullPointerException is not retried.
                val rawResponse = httpClient.get(
                    createDownloadUrl(initStatus.url!!, initStatus.referenceCode!!),
                ).bodyAsText()

                // The download answer is either the report itself or a status XML. If parsing
                // fails, it is taken to be the report, so failure becomes null instead of an
                // error.
                val initiateStatusResponse = runCatching {
                    StatusXmlParser.parse(ByteArrayInputStream(rawResponse.toByteArray()))
                }.getOrNull()

                // Lässt sich die Antwort als Status XML mit Fehlercode lesen, dann gab es einen Fehler.
                val errorCode = initiateStatusResponse?.errorCode?.toIntOrNull()
                // A status XML without a numeric error code is not treated as an error and is
                // returned as the raw response.
                if (initiateStatusResponse != null && errorCode != null) {
                    throw FlexError(
                        code = errorCode,
                        message = "${initiateStatusResponse.errorMessage} ($errorCode)",
                    )
                }

                logger.debug("Flex Statement für Query ($queryId) erhalten.")
                rawResponse
            }
        }
    }

    /**
     * Führt [block] wiederholt aus, bis es erfolgreich ist, ein nicht
     * wiederholbarer IBKR-Fehler auftritt oder [deadline] erreicht ist. Wartezeiten
     * richten sich nach [FlexRetryClass.of].
     */
    private suspend fun <T> pollFlex(
        deadline: ComparableTimeMark,
        phase: String,
        block: suspend () -> T,
    ): T {
        while (true) {
            try {
                // Only FlexError is retried. Network, timeout or parse exceptions leave the loop
                // immediately.
                return block()
            } catch (e: FlexError) {
                val retryClass = FlexRetryClass.of(e.code)

                // Both classes end polling at once and rethrow the original error without waiting;
                // only the remaining classes are retried.
                if (retryClass == FlexRetryClass.PERMANENT
                    || retryClass == FlexRetryClass.DATA_NOT_READY
                ) {
                    throw e
                }

                // The deadline is only checked after a failed attempt. A request started just
                // before it can still run past it, and the final delay may overshoot it by up to
                // retryClass.delay.
                if (deadline.hasPassedNow()) {
                    throw FlexError(
                        e.code,
                        "Flex-$phase nicht rechtzeitig abgeschlossen — zuletzt: ${e.message}",
                    )
                }

                logger.debug(
                    "Flex-$phase ($queryId): ${e.message} — $retryClass, nächster Versuch " +
                            "in ${retryClass.delay}."
                )
                delay(retryClass.delay)
            }
        }
    }

    companion object {
        val logger = KotlinLogging.logger {}
    }
}

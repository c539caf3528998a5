// Stand-in for the outside data services the program calls, which cannot be reached here: FX rates (Frankfurter v2),
// the IB Flex web service, Earnings Whispers, Unusual Whales, FolioButler, the gamma signal service, the pre-earnings
// service and the MT5 bridge. One HTTP server on 127.0.0.1, each service under its own path; every answer is
// computed from the request and the small data files in the data folder (read again on every request, so edits
// count at once).
//
// Start: java ... com.weldenor.trading.services.standin.ServicesStandInKt [PORT] [--data DIR]
package com.weldenor.trading.services.standin

import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlin.time.Clock

/** The services stand-in over the files in [dataDir]; [today] is the day the services take as today (New York). */
class ServicesStandIn(
    val dataDir: File,
    port: Int = DEFAULT_PORT,
    host: String = "127.0.0.1",
    val today: () -> LocalDate = { Clock.System.todayIn(TimeZone.of("America/New_York")) },
) : AutoCloseable {

    val data = StandInData(dataDir)
    val mt5 = Mt5Bridge()
    private val flex = FlexService(data)

    private val server: EmbeddedServer<*, *> = embeddedServer(CIO, port = port, host = host) {
        routing {
            frankfurter(data)
            flex.routes(this)
            earningsWhispers(data, today)
            unusualWhales(data)
            folioButler(data, today)
            gammaSignal(data)
            preEarnings(data, today)
            mt5.routes(this)
        }
    }

    /** The port bound (the one asked for, or a free one for 0). */
    var port: Int = port
        private set

    /** Base URL of the stand-in; each service sits under its own path (see [urls]). */
    val url: String get() = "http://127.0.0.1:$port"

    /** The base URL of each service, by the environment variable that points the program at it. */
    val urls: Map<String, String>
        get() = mapOf(
            "FRANKFURTER_API_URL" to "$url/frankfurter/v2",
            "IB_FLEX_SERVICE_URL" to "$url/flex",
            "EARNINGS_WHISPERS_URL" to "$url/earningswhispers",
            "UNUSUAL_WHALES_URL" to "$url/unusualwhales",
            "FOLIOBUTLER_URL" to "$url/foliobutler",
            "SPX_SIGNAL_SERVICE_URL" to "$url/gammasignal",
            "EARNINGS_SERVICE_URL" to "$url/preearnings",
            "MT5_BRIDGE_URL" to "$url/mt5",
        )

    fun start(): ServicesStandIn = apply {
        server.start(wait = false)
        port = runBlocking { server.engine.resolvedConnectors().first().port }
    }

    override fun close() = server.stop(100, 1_000)

    companion object {
        const val DEFAULT_PORT = 8770
    }
}

fun main(args: Array<String>) {
    var port = ServicesStandIn.DEFAULT_PORT
    var data = File("stubs/services/data")
    var i = 0
    while (i < args.size) {
        when (val a = args[i]) {
            "--data" -> data = File(args[++i])
            else -> port = a.toIntOrNull() ?: run {
                System.err.println("usage: ServicesStandIn [PORT] [--data DIR]"); exitProcess(2)
            }
        }
        i++
    }
    val standIn = ServicesStandIn(data.absoluteFile, port).start()
    println("Services stand-in on ${standIn.url}, data from ${standIn.dataDir}; point the program at it with:")
    standIn.urls.forEach { (name, url) -> println("  export $name=$url") }
    Runtime.getRuntime().addShutdownHook(Thread { standIn.close() })
    Thread.currentThread().join()
}

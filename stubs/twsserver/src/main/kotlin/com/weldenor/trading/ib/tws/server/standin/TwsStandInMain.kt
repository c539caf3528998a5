// Stands in for TWS / IB Gateway, which cannot be had here: the tws module's MockTwsServer on 127.0.0.1 at the
// port the program's TWS_PORT setting names (7497 by default), with handlers for what the program asks after
// connecting, all answering from one StandInState (an account, its positions, orders and executions, and
// prices set on the command line or in a small file, which is read again when it changes).
//
// Start: java ... com.weldenor.trading.ib.tws.server.standin.TwsStandInMainKt [PORT] [--account ID] [--cash N]
//        [--prices FILE] [--price SYMBOL=PRICE[:SECTYPE]]... [--position SYMBOL=QTY@AVGCOST]...
package com.weldenor.trading.ib.tws.server.standin

import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.ib.tws.server.CurrentTimeServerCommand
import com.weldenor.trading.ib.tws.server.ManagedAccountsServerCommand
import com.weldenor.trading.ib.tws.server.MarketDataTypeServerCommand
import com.weldenor.trading.ib.tws.server.MockTwsServer
import com.weldenor.trading.ib.tws.server.ServerCommandRegistry
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.CountDownLatch
import kotlin.system.exitProcess

/** The stand-in: MockTwsServer with the handlers over [book]. */
class TwsStandIn(val book: StandInState, val port: Int = DEFAULT_PORT, host: String = "127.0.0.1") : AutoCloseable {

    private val accounts = AccountServerCommands(book)
    private val orders = OrderServerCommands(book, accounts)
    private val contracts = ContractServerCommands(book)
    private val marketData = MarketDataServerCommands(book)

    val registry = ServerCommandRegistry(
        (orders.commands() + accounts.commands() + contracts.commands() + marketData.commands() + listOf(
            CurrentTimeServerCommand(),
            MarketDataTypeServerCommand(),
            ManagedAccountsServerCommand(listOf(book.account)),
            // last: the requests without parser, and the error for every request not served
            RawRequestServerCommand(
                mapOf(
                    1 to marketData::marketData,
                    7 to contracts::executions,
                    9 to contracts::contractDetails,
                    20 to marketData::historicalData,
                )
            ),
        )).map(::DeliverPending)
    )

    val server = MockTwsServer(hostname = host, port = port, commandRegistry = registry)

    fun start(): TwsStandIn = apply { server.start() }

    /** Sends the sessions' pushed messages, outside the book's lock. */
    private val pushing = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Sets prices (lines as in the price file). Resting orders that the new prices reach fill, and each
     * session gets its fills, its subscriptions' new values and its market data streams' new ticks at once.
     */
    fun setPrices(lines: List<String>) = synchronized(book.lock) {
        // Prices here change only through this call, fed from the command line or the watched
        // file, while TWS takes them from the live market. A resting order therefore fills only
        // when a new price is set here.
        book.loadPrices(lines)
        val executions = book.orders.values.toList().flatMap { book.tryFill(it) }
        val filled = executions.map { it.instrument.conId }.toSet()
        StandInSessions.all().onEach { session ->
            executions.filter { it.order.clientId == session.clientId }.forEach { session.pending += orders.fillMessages(it) }
            session.pending += accounts.updates(session, filled, book.positions.keys.toSet())
            session.marketData.forEach { (requestId, conId) ->
                book.instruments[conId]?.let { session.pending += marketData.quote(requestId, it) }
            }
        }
    }.forEach { pushing.launch { it.push() } }

    /** Applies [file] again whenever it changes (checked every second), until the stand-in stops. */
    fun watch(file: File) {
        Thread({
            var seen = file.lastModified()
            while (true) {
                Thread.sleep(1_000)
                val modified = file.lastModified()
                if (modified != seen) {
                    seen = modified
                    runCatching { setPrices(file.readLines()) }.onFailure { System.err.println("Preise aus $file: ${it.message}") }
                }
            }
        }, "tws-standin-prices").apply { isDaemon = true }.start()
    }

    override fun close() {
        pushing.cancel()
        server.close()
    }

    companion object {
        const val DEFAULT_PORT = 7497
    }
}

/** Reads the command line into a book and a port. */
fun parseArgs(args: Array<String>): Triple<StandInState, Int, List<File>> {
    var port = TwsStandIn.DEFAULT_PORT
    var account = "DU0000001"
    var cash = "100000"
    val priceLines = mutableListOf<String>()
    val priceFiles = mutableListOf<File>()
    val positions = mutableListOf<String>()
    var i = 0
    fun value(): String = args.getOrNull(++i) ?: throw IllegalArgumentException("${args[i - 1]} braucht einen Wert")
    while (i < args.size) {
        when (val arg = args[i]) {
            "--port" -> port = value().toInt()
            "--account" -> account = value()
            "--cash" -> cash = value()
            "--prices" -> File(value()).let { priceFiles += it; priceLines += it.readLines() }
            "--price" -> priceLines += value().replace(':', ' ')
            "--position" -> positions += value()
            else -> port = arg.toIntOrNull() ?: throw IllegalArgumentException("Unbekannte Option $arg")
        }
        i++
    }
    val book = StandInState(account = account, cash = cash.toXBigNum())
    book.loadPrices(priceLines)
    positions.forEach { spec ->
        val (symbol, rest) = spec.split('=', limit = 2)
        val (quantity, cost) = rest.split('@', limit = 2)
        val instrument = book.find(null, symbol.uppercase(), null).singleOrNull()
            ?: throw IllegalArgumentException("Position $spec: für $symbol ist kein Preis gesetzt")
        book.positions[instrument.conId] = Position(instrument, quantity.toXBigNum(), cost.toXBigNum())
    }
    return Triple(book, port, priceFiles)
}

fun main(args: Array<String>) {
    val (book, port, priceFiles) = try {
        parseArgs(args)
    } catch (e: Exception) {
        System.err.println("${e.message}\nAufruf: [PORT] [--account ID] [--cash N] [--prices DATEI] [--price SYMBOL=PREIS[:SECTYPE]]... [--position SYMBOL=MENGE@EINSTAND]...")
        exitProcess(2)
    }
    val standIn = TwsStandIn(book, port).start()
    priceFiles.forEach { standIn.watch(it) }
    println("TWS-Stand-in auf 127.0.0.1:$port, Konto ${book.account}, ${book.instruments.size} Kontrakte mit Preis")
    val stopped = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread {
        standIn.close()
        stopped.countDown()
    })
    stopped.await()
}

/*
 * Answers the MCP data tools from two sources: the live broker connection, reached through
 * ConnectionManager and ContractManager, and the local database, reached through query beans and
 * PnlService. Calls that need the broker first pass requireBroker. Parse, lookup and broker
 * failures become McpToolException messages in German that usually name the tool to call next.
 * Trade and account references given by the user are resolved to UUIDs or account numbers before
 * the main query runs, and blocking database work goes through queryDb onto the IO dispatcher.
 * Top-level extension functions at the end map domain and entity objects into the Mcp* transfer
 * types, with decimals passed through toMinScale and rendered as strings.
 */
package com.weldenor.trading.lot.app.mcp

import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.data.McpOptionExpiration
import com.weldenor.trading.lot.mcp.data.McpPosition
import com.weldenor.trading.lot.mcp.data.McpToolException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.datetime.LocalDate
import mu.KLogger
import mu.KotlinLogging
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.lot.app.price.PriceManager
import com.weldenor.trading.lot.mcp.data.McpContractPrice
import com.weldenor.trading.lot.mcp.data.McpOptionPrice
import kotlinx.coroutines.coroutineScope
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.MarketDataNotAvailableException
import com.weldenor.trading.common.contract.MarketPrice
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.common.contract.OrderTextParser
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.common.contract.searchOptions
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.lot.mcp.data.McpOrderPlacement
import com.weldenor.trading.lot.mcp.data.McpPlacedOrder
import kotlinx.coroutines.withTimeoutOrNull
import me.alllex.parsus.parser.ParsedValue
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.query.QAccountDB
import com.weldenor.trading.lot.business.entity.query.QStrategyDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.business.pnl.service.PnlService
import com.weldenor.trading.lot.mcp.data.McpAccount
import com.weldenor.trading.lot.mcp.data.McpStrategy
import com.weldenor.trading.lot.mcp.data.McpTrade
import com.weldenor.trading.lot.mcp.data.McpTradeDetail
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import com.weldenor.trading.lot.business.entity.query.QPnlLotDB
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.mcp.data.McpDbPosition
import com.weldenor.trading.lot.mcp.data.McpDbPositions
import com.weldenor.trading.lot.business.entity.AccountDB
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import com.weldenor.trading.lot.business.pnl.service.TradePnl
import java.util.concurrent.CancellationException
import com.weldenor.trading.lot.business.pnl.service.PnlResult
import com.weldenor.trading.lot.mcp.data.McpExecution
import com.weldenor.trading.lot.mcp.data.McpDbOrder
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.entity.query.QExecutionDB
import com.weldenor.trading.lot.business.entity.query.QOrderDB
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Cfd
import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.contract.Position
import com.weldenor.trading.common.contract.PriceSource
import com.weldenor.trading.common.contract.PriceWithGreeks
import com.weldenor.trading.lot.business.conversion.Money
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.OrderDB
import com.weldenor.trading.lot.business.entity.PnlLotDB
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.pnl.service.OpenPositionView
import com.weldenor.trading.lot.business.pnl.service.PnlAmount
import com.weldenor.trading.lot.business.pnl.service.PnlFigures
import com.weldenor.trading.lot.business.pnl.service.PnlQuality
import com.weldenor.trading.lot.business.pnl.service.PnlStats
import com.weldenor.trading.lot.business.pnl.service.priceSourceLabel
import com.weldenor.trading.lot.business.pnl.service.StrategyPnl
import com.weldenor.trading.lot.mcp.data.McpDbPositionLot
import com.weldenor.trading.lot.mcp.data.McpOptionGreeks
import com.weldenor.trading.lot.mcp.data.McpPnlFigures
import com.weldenor.trading.lot.mcp.data.McpPnlPartial
import com.weldenor.trading.lot.mcp.data.McpPnlQuality
import com.weldenor.trading.lot.mcp.data.McpPnlStats
import com.weldenor.trading.lot.mcp.data.McpStrategyPnl
import com.weldenor.trading.lot.mcp.data.McpTradePnl

/**
 * Singleton whose fields are all constants, timeouts or the logger, so concurrent tool calls share
 * no mutable state here; live state lives in ConnectionManager and ContractManager.
 */
object AppMcpDataSource : McpDataSource {

    private const val TRANSMIT_TO_EXCHANGE = false

    /**
     * Applied twice for futures: as the coroutine timeout in fetchMarketPrice and as the wait
     * handed to prices.getPrice in fetchMarketPriceBlock.
     */
    private val PRICE_TIMEOUT: Duration = 5.seconds

    /**
     * Bounds both the outer withTimeoutOrNull and the timeout passed to
     * ContractManager.getPriceWithGreeks, and is printed in greeksNote when nothing arrives.
     */
    internal val GREEKS_TIMEOUT: Duration = 10.seconds

    private const val AUDIT_LOG_THRESHOLD = 100

    private val AUDIT_LOG_DURATION: Duration = 2.seconds

    internal val logger: KLogger = KotlinLogging.logger {}

    override suspend fun positions(accountNumber: String?): List<McpPosition> {
        // Listing account positions needs both a live connection and the TWS-specific manager; any
        // other ContractManager implementation yields a client message instead of an empty list.
        requireBroker()
        // Konto-Positionen liefert nur der TwsContractManager.
        val twsManager = ContractManager.impl as? TwsContractManager
            ?: throw McpToolException(
                "Die TWS-Anbindung ist gerade nicht verfügbar. Bitte später erneut versuchen."
            )
        // A null accountNumber is handed straight to getPositions; option-only fields of each
        // result stay null for non-option contracts (see Position.toMcp).
        return twsManager.getPositions(accountNumber).map { position -> position.toMcp() }
    }

    override suspend fun optionExpirations(symbol: String): List<McpOptionExpiration> {
        requireBroker()
        val underlying = requireUnderlying(symbol)
        // Flattens every trading class's expirations into pairs and sorts by expiration text, then
        // class; ISO date text sorts in date order, so equal dates of different classes end up
        // side by side.
        return try {
            underlying.getOptionTradingClasses()
                .flatMap { tradingClass ->
                    tradingClass.getExpirations().map { expiration ->
                        McpOptionExpiration(
                            expiration = expiration.expiration.toString(),
                            tradingClass = tradingClass.tradingClass,
                        )
                    }
                }
                .sortedWith(compareBy({ it.expiration }, { it.tradingClass }))
        } catch (exception: McpToolException) {
            // Messages already meant for the client pass through unchanged; only other failures
            // are wrapped with the symbol and the cause's message.
            throw exception
        } catch (exception: Exception) {
            throw McpToolException(
                "Für '$symbol' konnten keine Optionsverfälle abgefragt werden (${exception.message})."
            )
        }
    }

    override suspend fun optionStrikes(
        symbol: String,
        expiration: String,
        tradingClass: String,
    ): List<String> {
        requireBroker()
        val underlying = requireUnderlying(symbol)
        // The expiration must be an ISO date; a parse failure becomes a client message before the
        // catalog is consulted.
        val expiry = runCatching { LocalDate.parse(expiration) }.getOrElse {
            throw McpToolException(
                "'$expiration' ist kein gültiges Datum. Erwartet wird ein ISO-Datum wie 2026-12-18."
            )
        }
        // The strike search needs the market-data catalog, which can be null while no healthy
        // market exists, so this check is separate from requireBroker.
        val catalog = ConnectionManager.catalog
            ?: throw McpToolException(
                "Kein gesunder Market — Optionsketten sind erst mit Marktdaten-Verbindung abrufbar."
            )
        return try {
            // Strikes go through toMinScale before distinct and are sorted as numbers before
            // turning into text, so the order is numeric, not by string (95 comes before 100).
            catalog.searchOptions(
                underlying = underlying,
                expiration = expiry,
                tradingClass = tradingClass,
            )
                .map { it.strike.toMinScale() }
                .distinct()
                .sorted()
                .map { it.toString() }
        } catch (exception: McpToolException) {
            throw exception
        } catch (exception: Exception) {
            throw McpToolException(
                "Für '$symbol' konnten zum Verfall $expiration in der Klasse '$tradingClass' " +
                    "keine Strikes abgefragt werden (${exception.message}). Gültige Kombinationen " +
                    "aus Verfall und Handelsklasse liefert tws_underlying_expirations."
            )
        }
    }


    override suspend fun contractPrice(symbol: String): McpContractPrice {
        // Any failure of fromSymbol is reported as an invalid symbol; its own message is not
        // passed on.
        val contract = runCatching { Contract.fromSymbol(symbol) }.getOrNull()
            ?: throw McpToolException("'$symbol' ist kein gültiges Kontrakt-Symbol. Die Lab-of-Trades-Notation liefert das Tool lot_reference_symbol_notation.")
        // Three sources are tried in order: the broker's traded price, then the bid/ask midpoint,
        // then the last snapshot stored in the database. Without a connection both broker queries
        // are skipped and only the stored snapshot can answer.
        val live = if (ConnectionManager.connectedState.value) fetchMarketPrice(contract) else null
        // Bid/ask is also fetched when a traded price exists so the spread can be shown; any
        // failure here just means no quotes.
        val bidAsk = if (ConnectionManager.connectedState.value) runCatching { ContractManager.prices.getBidAsk(contract) }.getOrNull() else null
        return when {
            // bidAskSource is only set when it differs from the traded price's source, e.g. a LIVE
            // price with DELAYED quotes reports DELAYED; equal sources leave it null.
            live != null -> McpContractPrice(
                symbol = contract.symbol,
                price = live.price.toMinScale().toString(),
                source = live.source.name,
                note = live.source.note(),
                timestamp = live.timestamp?.toString(),
                bid = bidAsk?.bid?.toMinScale()?.toString(),
                bidSize = bidAsk?.bidSize?.toMinScale()?.toString(),
                ask = bidAsk?.ask?.toMinScale()?.toString(),
                askSize = bidAsk?.askSize?.toMinScale()?.toString(),
                mid = bidAsk?.mid?.toMinScale()?.toString(),
                bidAskSource = bidAsk?.source?.name?.takeIf { it != live.source.name },
                bidAskTimestamp = bidAsk?.timestamp?.toString()
            )
            // Ohne gehandelten Preis dient der Mittelwert aus Bid und Ask
            // als Ersatz.
            bidAsk != null && (bidAsk.bid != null || bidAsk.ask != null) -> McpContractPrice(
                symbol = contract.symbol,
                price = bidAsk.mid?.toMinScale()?.toString(),
                source = bidAsk.source.name,
                note = bidAsk.source.note() + " Es gab keinen gehandelten Preis, der Wert ist der Mittelwert aus Bid und Ask.",
                timestamp = bidAsk.timestamp?.toString(),
                bid = bidAsk.bid?.toMinScale()?.toString(),
                bidSize = bidAsk.bidSize?.toMinScale()?.toString(),
                ask = bidAsk.ask?.toMinScale()?.toString(),
                askSize = bidAsk.askSize?.toMinScale()?.toString(),
                mid = bidAsk.mid?.toMinScale()?.toString()
            )
            else -> {
                // Rückfall auf den zuletzt gespeicherten Stand, auch wenn er
                // veraltet ist.
                val stored = queryDb { PriceManager.getLatestSnapshot(contract.symbol) }
                // The stored snapshot may itself lack a price; only a non-null price counts as a
                // fallback.
                val snapshot = stored?.getPrice()
                if (snapshot != null) {
                    // The exact timestamp is preferred, else the snapshot's date; with neither,
                    // the note leaves out the "von" part and timestamp is null.
                    val asOf = stored.getTimestamp()?.toString() ?: stored.getDate()?.toString()
                    McpContractPrice(
                        symbol = contract.symbol,
                        price = snapshot.toMinScale().toString(),
                        source = "DB_SNAPSHOT",
                        note = "Kein Preis vom Broker verfügbar; dies ist der zuletzt in Lab of Trades gespeicherte Stand" +
                            (asOf?.let { " von $it" } ?: "") +
                            ". Kein aktueller Marktpreis.",
                        timestamp = asOf
                    )
                } else {
                    // connectedState is read again here, so the message tells a connected broker
                    // that had nothing apart from a missing connection.
                    throw McpToolException(
                        "Für '${contract.symbol}' ist derzeit kein Preis verfügbar" +
                            (if (ConnectionManager.connectedState.value) " — weder vom Broker noch als gespeicherter Stand in der Datenbank." else ", und es besteht keine TWS-Verbindung für eine Live-Abfrage.")
                    )
                }
            }
        }
    }

    override suspend fun optionPriceWithGreeks(symbol: String): McpOptionPrice {
        val contract = runCatching { Contract.fromSymbol(symbol) }.getOrNull()
            ?: throw McpToolException("'$symbol' ist kein gültiges Kontrakt-Symbol. Die Lab-of-Trades-Notation liefert das Tool lot_reference_symbol_notation.")
        // Only options carry greeks; other valid symbols are rejected with a pointer to the plain
        // price tool.
        val option = contract as? Option
            ?: throw McpToolException("'$symbol' ist keine Option. Griechen gibt es nur für Optionen; für Aktien, Indizes und Futures lot_contracts_get_prices verwenden.")
        // Preis wie bei lot_contracts_get_prices; die Griechen fragt der ContractManager an, höchstens
        // [GREEKS_TIMEOUT] lang. Ohne Verbindung oder ohne Ergebnis bleiben sie leer, greeksNote
        // nennt den Grund.
        val price = contractPrice(option.symbol)
        // Checked after contractPrice, so without a connection the stored-snapshot price is still
        // returned and only the greeks stay empty; if contractPrice throws, greeks are never
        // requested.
        if (!ConnectionManager.connectedState.value) {
            return McpOptionPrice(price, greeksNote = "Keine TWS-Verbindung — Griechen sind nur live abrufbar.")
        }
        val greeks = try {
            // A timeout yields null rather than an exception, which turns into the greeksNote
            // below.
            withTimeoutOrNull(GREEKS_TIMEOUT) { ContractManager.getPriceWithGreeks(option, timeout = GREEKS_TIMEOUT) }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being logged as a
            // missing-greeks case.
            throw e
        } catch (e: Exception) {
            // Other failures are only logged; the caller then sees the same note as for a real
            // timeout.
            logger.warn(e) { "Griechen für '${option.symbol}' nicht abrufbar." }
            null
        }
        return McpOptionPrice(
            price = price,
            greeks = greeks?.toMcp(),
            greeksNote = if (greeks == null) "Die TWS hat innerhalb von $GREEKS_TIMEOUT keine Griechen geliefert." else null,
        )
    }



    /**
     * Holt den Marktpreis für einen Kontrakt über den passenden Preis-Dienst.
     * `null` bei keinem Preis. Wirft [McpToolException] bei einem fehlenden
     * Marktdaten-Abo; andere Fehler werden protokolliert und ergeben `null`.
     *
     * Index-, Aktien- und Optionspreise kommen aus [ContractManager.prices];
     * Future-Preise werden mit dem Zeitlimit [PRICE_TIMEOUT] abgefragt.
     */
    private suspend fun fetchMarketPrice(contract: Contract): MarketPrice? =
        try {
            // Each contract kind has its own price call; only futures are bounded by PRICE_TIMEOUT
            // here, and a timeout gives null like an absent price.
            when (contract) {
                is Index -> ContractManager.prices.getIndexPrice(contract)
                is Stock -> ContractManager.prices.getStockPrice(contract)
                is Option -> ContractManager.prices.getOptionPrice(contract)
                is Future -> withTimeoutOrNull(PRICE_TIMEOUT) { fetchMarketPriceBlock(contract) }
                else -> null // kein Preis vorgesehen
            }
        } catch (e: MarketDataNotAvailableException) {
            // This is the one broker failure that reaches the client as an error; it also ends
            // contractPrice before the bid/ask and stored-snapshot fallbacks are tried.
            throw McpToolException(
                "Für '${contract.symbol}' liegt kein Marktdaten-Abo vor (${e.message}). Ohne Abo liefert " +
                    "Interactive Brokers für diesen Kontrakt keine Kurse."
            )
        } catch (e: McpToolException) {
            throw e
        } catch (e: Exception) {
            // Any other failure degrades to null so contractPrice goes on to bid/ask or the stored
            // snapshot.
            logger.warn(e) { "Preisabfrage für '${contract.symbol}' fehlgeschlagen." }
            null
        }

    /** Preis eines Futures; ohne gehandelten Preis der Mittelwert aus Bid und Ask. */
    private suspend fun fetchMarketPriceBlock(contract: Future): MarketPrice? =
        ContractManager.prices.getPrice(contract, PRICE_TIMEOUT)

    override suspend fun createOrder(orderText: String, accountNumber: String?): McpOrderPlacement {
        requireBroker()
        // Syntax prüfen und in die kanonische Form bringen.
        val parseResult = runCatching { OrderTextParser.parse(orderText) }
        // runCatching covers both failure kinds: a thrown exception gives a null result and its
        // message, while a parse failure returns a non-ParsedValue whose text is shown instead.
        val result = parseResult.getOrNull()
        if (result !is ParsedValue) {
            throw McpToolException(
                "Der Order-Text konnte nicht gelesen werden (${parseResult.exceptionOrNull()?.message ?: result}). Die gültige Syntax liefert das " +
                    "Tool lot_reference_order_syntax, die Kontraktsymbole darin lot_reference_symbol_notation."
            )
        }
        // The parsed tree is both formatted for the log and response and handed unchanged to
        // place.
        val tree = result.value
        // The canonical text is returned as orderText, so the caller sees the normalised form
        // rather than its own input.
        val canonical = OrderTextFormat.format(tree)
        logger.info { "MCP tws_create_order: Konto=${accountNumber ?: "<Standard>"}, transmit=false, Order=${canonical.singleLine()}" }

        // Konto wählen: ohne Angabe geht es nur, wenn genau ein Konto am Market bedient wird.
        val desks = ConnectionManager.desksAtActiveMarket.value
        // An explicit account must be one of the desks at the active market; without one, the
        // choice is automatic only with exactly one desk, e.g. two desks give an error listing
        // both account numbers.
        val desk = if (accountNumber != null) {
            desks[AccountKey(accountNumber)]
                ?: throw McpToolException("Konto $accountNumber wird am aktiven Market nicht bedient.")
        } else {
            when {
                desks.size == 1 -> desks.values.first()
                desks.isEmpty() -> throw McpToolException("Kein Konto am aktiven Market — keine Verbindung?")
                else -> throw McpToolException(
                    "Mehrere Konten verfügbar (${desks.keys.joinToString { it.value }}) — bitte accountNumber angeben."
                )
            }
        }
        // The desk must be healthy and expose an order manager; both failures share one message.
        val orderManager = desk.takeIf { it.healthy }?.orders
            ?: throw McpToolException("Konto ${desk.ref} kann gerade nicht handeln (Desk nicht gesund oder ohne Handelsweg).")
        // immer transmit=false: die Orders werden nur angelegt, nicht übermittelt.
        val tracked = try {
            // The third argument is the transmit flag; false means the orders are created in the
            // TWS but not sent on to the exchange.
            orderManager.place(tree, desk.accountNumber, false)
        } catch (e: McpToolException) {
            throw e
        } catch (e: Exception) {
            // The canonical order is logged with the full exception before the client gets only
            // the message text.
            logger.warn(e) { "MCP tws_create_order fehlgeschlagen: ${canonical.singleLine()}" }
            throw McpToolException("Die Order(s) konnten nicht in der TWS angelegt werden (${e.message}).")
        }
        logger.info {
            "MCP tws_create_order angelegt (nicht übermittelt): " +
                tracked.orders.joinToString("; ") { order ->
                    "${OrderTextFormat.format(order)}: ${tracked.getState(order).stateName()}"
                }
        }
        // Each order's state comes from the tracked placement; rejectReason is set only for
        // Rejected, and brokerId follows the brokerId helper.
        val placedOrders = tracked.orders.map { order ->
            val state = tracked.getState(order)
            McpPlacedOrder(
                text = OrderTextFormat.format(order),
                state = state.stateName(),
                brokerId = state.brokerId(),
                rejectReason = (state as? OrderState.Rejected)?.reason,
            )
        }
        // accountNumber echoes the argument, so it stays null when the single desk was picked
        // automatically; transmitted matches the false flag passed to place.
        return McpOrderPlacement(
            orderText = canonical,
            transmitted = false,
            accountNumber = accountNumber,
            orders = placedOrders,
            note = "Die Orders liegen in der TWS und sind NICHT übermittelt. Sie werden erst wirksam, " +
                "wenn sie dort manuell geprüft und übermittelt werden.",
        )
    }

    /**
     * Liest das Underlying-Symbol; ein ungültiges Symbol ergibt eine [McpToolException].
     */
    private fun requireUnderlying(symbol: String): Underlying =
        runCatching { Underlying.fromSymbol(symbol) }.getOrNull()
            ?: throw McpToolException(
                "'$symbol' ist kein gültiges Underlying-Symbol. Erwartet wird die Lab-of-Trades-Notation für " +
                    "Aktie/ETF (AAPL), Index (@SPX) oder Future (/ES/CME:Z2025); die vollständige Notation " +
                    "liefert das Tool lot_reference_symbol_notation."
            )

    /** Wirft [McpToolException], wenn keine Verbindung zu Interactive Brokers besteht. */
    private fun requireBroker() {
        // Reads the current connection flag on each call; callers rely on this as the first step
        // before any broker access.
        if (!ConnectionManager.connectedState.value) {
            throw McpToolException(
                "Keine Verbindung zu Interactive Brokers. Bitte TWS bzw. die IB Gateway-Anwendung starten " +
                    "und die Lab-of-Trades-App verbinden lassen, dann erneut versuchen."
            )
        }
    }



    override suspend fun accounts(): List<McpAccount> = queryDb {
        // Accounts are returned in name order.
        QAccountDB().orderBy().name.asc().findList().map { it.toMcp() }
    }

    override suspend fun strategies(includeArchived: Boolean): List<McpStrategy> = queryDb {
        // Archived strategies are left out unless requested; trades are fetched with the
        // strategies because StrategyDB.toMcp reports their count.
        val query = QStrategyDB()
        (if (includeArchived) query else query.archived.isFalse())
            .fetch("trades")
            .orderBy().name.asc()
            .findList()
            .map { it.toMcp() }
    }

    override suspend fun trades(
        state: String?, strategy: String?, nameFilter: String?, limit: Int
    ): List<McpTrade> {
        // Eine Strategie kann per Name oder Ident angegeben werden und wird auf ihre
        // UUIDs aufgelöst. Kein Treffer ist ein Fehler mit reparierbarer Meldung statt
        // einer leeren Trade-Liste; er fällt vor dem Lesen der Trades.
        val strategyUuids = strategy?.let { wanted ->
            val matches = queryDb { QStrategyDB().findList() }.filter {
                // Name and ident are compared case-insensitively over all strategies in memory;
                // several matches are all kept, so their trades are combined.
                it.name.equals(wanted, ignoreCase = true) ||
                    it.ident.equals(wanted, ignoreCase = true)
            }
            if (matches.isEmpty()) throw McpToolException(
                "Keine Strategie mit Name oder Ident '$wanted' gefunden. " +
                    "Verfügbare Strategien liefert lot_strategies_list.",
            )
            matches.map { it.uuid }
        }
        // Runs on the IO dispatcher; a null strategyUuids means no strategy filter, while a
        // resolved list narrows to those strategies.
        return queryDb { tradesBy(limit, state, strategyUuids, nameFilter) }
    }

    override suspend fun tradeDetail(trade: String): McpTradeDetail {
        // A reference that parses as a UUID is looked up only by UUID, never as a name; anything
        // else is matched case-insensitively by name.
        val byUuid = runCatching { Uuid.parse(trade) }.getOrNull()
        val matches = queryDb {
            // Executions and orders are fetched with the trades since both are read for the
            // response.
            val query = QTradeDB()
            (if (byUuid != null) query.uuid.eq(byUuid) else query.name.ieq(trade))
                .fetchQuery("executions")
                .fetchQuery("orders")
                .findList()
        }
        // Ein Name kann mehrere Trades treffen: statt still den ersten zu nehmen,
        // bekommt der Aufrufer die Kandidaten mit ihren UUIDs zurück.
        if (matches.isEmpty()) throw McpToolException(
            "Kein Trade mit UUID oder Name '$trade' gefunden. " +
                "Kandidaten liefert lot_trades_list.",
        )
        // Several matches are refused; each candidate is listed through tradeLabel with state,
        // execution count and UUID, so the caller can retry with a UUID.
        if (matches.size > 1) throw McpToolException(
            "Der Name '$trade' ist mehrdeutig (${matches.size} Trades). " +
                "Bitte die UUID verwenden: " +
                matches.joinToString { it.tradeLabel() } + ".",
        )
        val tradeDb = matches.single()

        // Executions are sorted by timestamp once; the same list drives the empty check and the
        // response.
        val executions = queryDb { tradeDb.getExecutions().sortedBy { it.timestamp } }
        // The system currency is used both for the PnL snapshot and for labelling the amounts in
        // the response.
        val currency = PnlService.systemCurrency()

        // Ist der PnL nicht berechenbar, wird statt einer Zahl ein Hinweis geliefert.
        val (tradePnl, pnlNote) = if (executions.isEmpty()) {
            null to "Der Trade hat keine Ausführungen — es gibt nichts zu berechnen."
        } else {
            // tradePnlOf only rethrows cancellation; any other failure comes back as a note with a
            // null PnL.
            tradePnlOf(tradeDb, currency)
        }

        // The response is built inside queryDb because it reads further entity getters such as
        // strategy and orders; orders are listed by creation time.
        return queryDb {
            McpTradeDetail(
                uuid = tradeDb.getUuid().toString(),
                name = tradeDb.getName(),
                state = tradeDb.getState().name,
                strategyName = tradeDb.getStrategy()?.name,
                description = tradeDb.getDescription(),
                ref = tradeDb.getRef(),
                executions = executions.map { it.toMcp() },
                orders = tradeDb.getOrders().sortedBy { it.getCreated() }.map { it.toMcp() },
                openPositions = tradePnl?.openPositionsToMcp() ?: emptyList(),
                pnl = tradePnl?.toMcp(currency),
                pnlNotCalculable = pnlNote,
            )
        }
    }



    /**
     * Collects the open lot positions of the given account (or of all accounts, ordered by name)
     * and returns them sorted, together with the system currency and an optional notes text.
     */
    override suspend fun dbPositions(account: String?, symbol: String?): McpDbPositions {
        // A named reference may resolve to several accounts, all of which are reported; without
        // one, every account is taken in name order.
        val accounts = if (account != null) {
            resolveAccounts(account)
        } else {
            queryDb { QAccountDB().orderBy().name.asc().findList() }
        }
        val currency = PnlService.systemCurrency()
        val notes = mutableListOf<String>()
        val positions = mutableListOf<McpDbPosition>()
        for (acc in accounts) {
            val accountNbr = acc.getAccountNbr()
            // Lots are queried by broker account number, so an account without one cannot be
            // matched and is listed in notes instead.
            if (accountNbr == null) {
                notes += "Konto '${acc.name}' hat keine Broker-Kontonummer \u2014 seine Lots sind nicht zuordenbar und fehlen."
                continue
            }
            // Each account gets its own PnL snapshot; any failure aborts the whole call with a
            // message naming the account.
            val result = snapshotOrThrow(PnlQuery(accounts = setOf(accountNbr)), currency, "Konto ${acc.name}")
            // The symbol filter is applied inside accountPositions as a case-insensitive substring
            // match.
            positions += result.accountPositions(acc, symbol)
        }
        if (account == null) {
            // Open lots that belong to no account are only counted when all accounts were requested.
            val orphans = queryDb { QPnlLotDB().exitTimestamp.isNull().account.isNull().findCount() }
            // The orphan count covers open lots (no exit timestamp) without an account; it is only
            // reported, never added to positions.
            if (orphans > 0) {
                notes += "$orphans offene Lots aus Ausf\u00fchrungen ohne Kontozuordnung sind nicht enthalten."
            }
        }
        // Final order is by account name, then symbol, whatever the account loop order; notes are
        // joined with spaces, or null when there are none.
        return McpDbPositions(
            positions.sortedWith(compareBy({ it.account }, { it.symbol })),
            currency,
            notes.takeIf { it.isNotEmpty() }?.joinToString(" "),
        )
    }



    // ------------------------------------------------------------------
    // Lookup helpers — both return all matches.
    // ------------------------------------------------------------------

    /**
     * Treats [ref] as a UUID when it parses as one, otherwise it's matched
     * (case-insensitive) against [TradeDB.name]. Throws if no match.
     */
    private suspend fun resolveTradeUuids(ref: String): List<Uuid> {
        val uuidAttempt = runCatching { Uuid.parse(ref) }.getOrNull()
        val matches = queryDb {
            val q = QTradeDB()
            // Unlike tradeDetail, several trades sharing a name are all returned, so the filters
            // using this cover every one of them.
            val query = if (uuidAttempt != null) q.uuid.eq(uuidAttempt) else q.name.ieq(ref)
            query.findList().map { it.getUuid() }
        }
        if (matches.isEmpty()) {
            throw McpToolException(
                "Kein Trade mit UUID oder Name '$ref' gefunden. " +
                    "Kandidaten liefert lot_trades_list.",
            )
        }
        return matches
    }

    /**
     * Returns all accounts whose [AccountDB.name] or [AccountDB.accountNbr]
     * equals [ref] (case-insensitive). Throws if no match.
     */
    private suspend fun resolveAccounts(ref: String): List<AccountDB> {
        // All accounts are loaded and matched in memory on name or account number,
        // case-insensitively.
        val all = queryDb { QAccountDB().findList() }
        val matches = all.filter {
            it.name.equals(ref, ignoreCase = true) ||
                (it.getAccountNbr()?.equals(ref, ignoreCase = true) ?: false)
        }
        if (matches.isEmpty()) {
            throw McpToolException(
                "Kein Konto mit Name oder Kontonummer '$ref' gefunden. " +
                    "Verfügbare Konten liefert lot_accounts_list.",
            )
        }
        return matches
    }

    /**
     * A full instant is used as given; a plain date means the start of that day in UTC, and
     * anything else fails in parseDate.
     */
    private fun parseLowerBound(value: String): Instant =
        runCatching { Instant.parse(value) }.getOrNull()
            ?: parseDate(value).atStartOfDayIn(TimeZone.UTC)

    // A plain date is taken as the last nanosecond of that day (UTC).
    private fun parseUpperBound(value: String): Instant {
        // An input that parses as an instant is returned unchanged.
        runCatching { Instant.parse(value) }.getOrNull()?.let { return it }
        val nextDay = parseDate(value).plus(1, DateTimeUnit.DAY).atStartOfDayIn(TimeZone.UTC)
        // Example: a plain date D becomes midnight UTC of D+1 minus one nanosecond, the last
        // instant of D, so the inclusive le filter covers the whole day.
        return nextDay - 1.toDuration(DurationUnit.NANOSECONDS)
    }

    /**
     * Shared by both bounds, so a bad from or to value gets the same message.
     */
    private fun parseDate(value: String): LocalDate = runCatching { LocalDate.parse(value) }
        .getOrNull()
        ?: throw McpToolException(
            "'$value' ist kein gültiger Zeitpunkt. Erwartet wird ein ISO-Datum " +
                "wie 2026-01-15 oder ein ISO-Zeitstempel wie 2026-01-15T14:30:00Z.",
        )

    /**
     * Runs the blocking block on Dispatchers.IO and resumes with its result; exceptions from the
     * block propagate unchanged.
     */
    private suspend fun <T> queryDb(block: () -> T): T = withContext(Dispatchers.IO) { block() }


  /**
   * Berechnet den P&L eines Trades per [PnlService]. Bei Berechnungsfehlern bleibt er leer,
   * der Grund wird stattdessen als Fehlertext geliefert.
   */
  private suspend fun tradePnlOf(trade: TradeDB, currency: String): Pair<TradePnl?, String?> {
    // Kein throw bei fehlendem Trade: der Grund geht als Fehlertext zurück.
    return try {
      // The query is narrowed to this trade's UUID and the result is looked up by the same UUID;
      // absence becomes a note, not an error.
      val result = PnlService.snapshot(PnlQuery(setOf(trade.getUuid())), currency)
      val pnl = result.byTrade[trade.getUuid()]
      if (pnl != null) pnl to null
      else null to "Der Trade fehlt im Ergebnis des P&L-Service — bitte erneut versuchen."
    } catch (ce: CancellationException) {
      // Rethrown so cancellation of the caller still propagates.
      throw ce
    } catch (e: Exception) {
      // The full exception goes to the log; only its message ends up in the note.
      logger.error(e) { "P&L-Berechnung für MCP-Trade-Detail '${trade.name}' fehlgeschlagen." }
      // Bewusst KEIN re-throw: der Grund steht als Fehlertext im Ergebnis.
      null to "Die P&L konnte nicht berechnet werden (${e.message})."
    }
  }



    /** Trades nach Status, Strategie-UUIDs und Namensteil gefiltert, nach Name sortiert, höchstens [limit]. */
    private fun tradesBy(limit: Int, state: String?, strategyUuids: List<Uuid>?, nameFilter: String?): List<McpTrade> {
        var query = QTradeDB()
        // state must be an exact TradeState constant name; valueOf throws IllegalArgumentException
        // for anything else.
        if (state != null) query = query.state.eq(TradeState.valueOf(state))
        if (strategyUuids != null) query = query.strategy.uuid.isIn(strategyUuids)
        // Case-insensitive substring match on the trade name.
        if (nameFilter != null) query = query.name.icontains(nameFilter)
        // Sorting by name and the limit are both applied in the database.
        return query.orderBy().name.asc().setMaxRows(limit).findList().map { it.toMcp() }
    }

    /** Ausführungen nach Trade, Konto, Symbolteil und Zeitraum gefiltert, die neuesten zuerst, höchstens [limit]. */
    override suspend fun executions(
        trade: String?,
        account: String?,
        symbol: String?,
        from: String?,
        to: String?,
        limit: Int,
    ): List<McpExecution> {
        // References are resolved before the query, so an unknown trade or account fails with a
        // client message instead of an empty list; several matches widen the filter.
        val tradeUuids = trade?.let { resolveTradeUuids(it) }
        val accountUuids = account?.let { resolveAccounts(it).map(AccountDB::getUuid) }
        val fromInstant = from?.let(::parseLowerBound)
        val toInstant = to?.let(::parseUpperBound)
        return queryDb {
            var query = QExecutionDB()
            if (tradeUuids != null) query = query.trade.uuid.isIn(tradeUuids)
            if (accountUuids != null) query = query.account.uuid.isIn(accountUuids)
            // Case-insensitive substring match on the stored symbol.
            if (symbol != null) query = query.symbol.icontains(symbol)
            // Both bounds are inclusive (ge and le).
            if (fromInstant != null) query = query.timestamp.ge(fromInstant)
            if (toInstant != null) query = query.timestamp.le(toInstant)
            // Newest executions first, cut to limit rows in the database.
            query.orderBy().timestamp.desc().setMaxRows(limit).findList().map { it.toMcp() }
        }
    }

    /** Gespeicherte Orders nach Trade, Broker-Konto und Status (OPEN/FILLED/CANCELED), die neuesten zuerst. */
    override suspend fun dbOrders(trade: String?, account: String?, status: String?, limit: Int): List<McpDbOrder> {
        val tradeUuids = trade?.let { resolveTradeUuids(it) }
        // Gespeicherte Orders sind über die Broker-Kontonummer zugeordnet.
        val accountNumbers = account?.let { ref ->
            resolveAccounts(ref).mapNotNull(AccountDB::getAccountNbr).ifEmpty {
                // Thrown only when no matched account has a number; matched accounts without one
                // are dropped by mapNotNull when others have one.
                throw McpToolException(
                    "Das Konto '$ref' hat keine Broker-Kontonummer hinterlegt — gespeicherte Orders sind " +
                        "aber über die Kontonummer zugeordnet."
                )
            }
        }
        return queryDb {
            var query = QOrderDB()
            if (tradeUuids != null) query = query.trade.uuid.isIn(tradeUuids)
            if (accountNumbers != null) query = query.account.isIn(accountNumbers)
            // Follows the same precedence as OrderDB.toMcp, where canceled wins over filled; any
            // other value, including null, applies no status filter.
            when (status) {
                "CANCELED" -> query = query.canceled.isNotNull()
                "FILLED" -> query = query.canceled.isNull().filled.isNotNull()
                "OPEN" -> query = query.canceled.isNull().filled.isNull()
            }
            // Newest orders by creation time first, cut to limit rows.
            query.orderBy().created.desc().setMaxRows(limit).findList().map { it.toMcp() }
        }
    }

  /** Führt einen PnlQuery aus; Fehlschlag (Exception) wird als [McpToolException] weitergereicht. */
  private suspend fun snapshotOrThrow(query: PnlQuery, currency: String, what: String): PnlResult {
    try {
      return PnlService.snapshot(query, currency)
    } catch (e: CancellationException) {
      // Nicht den CancellationException-Vertrag brechen.
      throw e
    } catch (e: Exception) {
      // Den vollen technischen Fehler vor der Wrapping-Exception loggen.
      logger.error(e) { "P&L-Berechnung für MCP ($what) fehlgeschlagen: $query" }
      // The client sees which scope failed (the what text) and the cause's message; the query
      // itself only goes to the log.
      throw McpToolException("Die P&L konnte nicht berechnet werden ($what: ${e.message}).")
    }
  }
}

/**
 * Kennzeichnung eines Trades zum Eindeutig-Machen in Fehlermeldungen.
 */
private fun TradeDB.tradeLabel(): String =
    "'$name' (${getState().name}, ${getExecutions().size} Ausführungen, UUID ${getUuid()})"

/** Explanation of a [PriceSource] for MCP clients. */
internal fun PriceSource.note(): String = when (this) {
    // Every PriceSource constant needs a branch here, so a new constant fails to compile until it
    // gets a text.
    PriceSource.LIVE -> "Echtzeitkurs (Live-Marktdaten für diesen Kontrakt vorhanden)."
    PriceSource.DELAYED -> "Verzögerter Kurs, typischerweise rund 15 Minuten alt — kein " +
        "Live-Marktdaten-Abo für diesen Kontrakt. Nicht als aktueller Kurs weitergeben."
    PriceSource.CLOSED -> "Markt geschlossen; dies ist der Schlusskurs. Einen Zeitstempel " +
        "liefert die TWS dafür nicht."
}

/**
 * Arguments are positional and follow McpOptionGreeks' constructor order; missing greeks stay
 * null, while the timestamp is always set.
 */
private fun PriceWithGreeks.toMcp(): McpOptionGreeks = McpOptionGreeks(
    delta?.toMinScale()?.toString(),
    gamma?.toMinScale()?.toString(),
    theta?.toMinScale()?.toString(),
    vega?.toMinScale()?.toString(),
    impliedVolatility?.toMinScale()?.toString(),
    underlyingPrice?.toMinScale()?.toString(),
    pvDividend?.toMinScale()?.toString(),
    timestamp.toString(),
)

/** Joins all lines into one, trimming each line and collapsing runs of spaces. */
internal fun String.singleLine(): String =
    Regex(" +").replace(lines().joinToString(" ") { it.trim() }, " ")

/**
 * A null state, i.e. no tracked state for the order, maps to UNKNOWN.
 */
internal fun OrderState?.stateName(): String = when (this) {
    is OrderState.NotTransmitted -> "NOT_TRANSMITTED"
    is OrderState.Active -> "ACTIVE"
    is OrderState.Rejected -> "REJECTED"
    OrderState.NotFound -> "NOT_FOUND"
    null -> "UNKNOWN"
}

/**
 * Only states that carry a broker id return one; NotFound and null give null.
 */
internal fun OrderState?.brokerId(): String? = when (this) {
    is OrderState.NotTransmitted -> brokerId
    is OrderState.Active -> brokerId
    is OrderState.Rejected -> brokerId
    else -> null
}

private fun Position.toMcp(): McpPosition {
    // For non-options this is null, so underlying, expiration, strike and right below are null.
    val option = contract as? Option
    return McpPosition(
        contract.symbol,
        contract.assetType(),
        size.toString(),
        averagePrice.toString(),
        option?.underlying?.symbol,
        option?.expiration?.toString(),
        option?.strike?.toMinScale()?.toString(),
        option?.right?.name,
    )
}

/**
 * The when has no else branch, so a new Contract subtype fails to compile here until it gets a
 * code.
 */
private fun Contract.assetType(): String = when (this) {
    is Option -> "OPT"
    is Stock -> "STK"
    is Future -> "FUT"
    is Index -> "IND"
    is Cfd -> "CFD"
    is Combo -> "BAG"
}

private fun AccountDB.toMcp(): McpAccount =
    McpAccount(getUuid().toString(), getName(), getAccountNbr(), getBaseCurrency(), getDescription(), getDemo())

/**
 * trades.size counts the fetched trades, which is why strategies() fetches them.
 */
private fun StrategyDB.toMcp(): McpStrategy =
    McpStrategy(uuid.toString(), name, ident, description, archived, trades.size)

/**
 * Counts executions and orders by reading both collections of the trade.
 */
private fun TradeDB.toMcp(): McpTrade =
    McpTrade(getUuid().toString(), getName(), getState().name, getStrategy()?.name, getDescription(), getExecutions().size, getOrders().size)

/**
 * Positional order must match McpExecution; account, trade, part and step names are null when the
 * link is absent.
 */
private fun ExecutionDB.toMcp(): McpExecution = McpExecution(
    getUuid().toString(),
    timestamp.toString(),
    getSymbol(),
    getSize().toMinScale().toString(),
    getPrice()?.toMinScale()?.toString(),
    getCurrency(),
    getCommission()?.toMinScale()?.toString(),
    getCommissionCurrency(),
    getSettlement()?.toMinScale()?.toString(),
    getMultiplier().toMinScale().toString(),
    getAccount()?.getName(),
    getAccount()?.getAccountNbr(),
    getTrade()?.getName(),
    getPart()?.getName(),
    getStep()?.getName(),
)

private fun OrderDB.toMcp(): McpDbOrder {
    // Status comes from the two timestamps; canceled is checked first, so an order with both a
    // fill and a cancel time reports CANCELED.
    val state = when {
        getCanceled() != null -> "CANCELED"
        getFilled() != null -> "FILLED"
        else -> "OPEN"
    }
    return McpDbOrder(
        getUuid().toString(),
        getIdent(),
        getContent(),
        state,
        getFilled()?.toString(),
        getCanceled()?.toString(),
        getAccount(),
        getTrade()?.getName(),
    )
}

/**
 * A missing amount stays null rather than becoming zero.
 */
private fun Money?.cell(): String? = this?.value?.toMinScale()?.toString()

/** The partial sum of an amount, only when the full system amount is not determinable. */
private fun PnlAmount.partialIfMissing(): String? =
    if (system == null) systemPartial.value.toMinScale().toString() else null

/** Partial sums for the missing figures; null when every figure is complete. */
private fun PnlFigures.partialToMcp(): McpPnlPartial? {
    // Each figure contributes its partial sum only when its full system amount is missing.
    val partial = McpPnlPartial(
        realized.partialIfMissing(),
        settlement.partialIfMissing(),
        commission.partialIfMissing(),
        unrealized.partialIfMissing(),
        daily.partialIfMissing(),
        net.partialIfMissing(),
    )
    val any = listOf(
        partial.realizedPnl,
        partial.settlement,
        partial.commission,
        partial.unrealizedPnl,
        partial.dailyPnl,
        partial.netPnl,
    ).any { it != null }
    // Null when every figure is complete; e.g. with only realized missing and a partial of 120,
    // realizedPnl is "120", the rest null, and the object is kept.
    return partial.takeIf { any }
}

/**
 * Each cell holds the full system amount or null when it cannot be determined; partial then
 * carries the partial sum.
 */
private fun PnlFigures.toMcp(): McpPnlFigures = McpPnlFigures(
    realized.system.cell(),
    settlement.system.cell(),
    commission.system.cell(),
    unrealized.system.cell(),
    daily.system.cell(),
    net.system.cell(),
    partialToMcp(),
)

/**
 * Price source names are sorted so the output order is stable.
 */
private fun PnlQuality.toMcp(): McpPnlQuality = McpPnlQuality(
    lotsWithoutFx,
    lotsWithoutPrice,
    positionsWithoutPrice,
    missingPriorClose,
    priceSources.map { it.name }.sorted(),
    stale,
)

private fun PnlStats.toMcp(): McpPnlStats =
    McpPnlStats(tradeCount, winners, losers, unratedCount, winRate, avgWin.cell(), avgLoss.cell())

/**
 * Trades without a strategy give a null uuid, name and ident here.
 */
private fun StrategyPnl.toMcp(): McpStrategyPnl =
    McpStrategyPnl(strategy?.uuid?.toString(), strategy?.name, strategy?.ident, tradeCount, figures.toMcp())

internal fun TradePnl.toMcp(currency: String): McpTradePnl {
    // Both values are system-currency amounts and may be null when not determinable.
    val realized = figures.realized.system
    val commission = figures.commission.system
    return McpTradePnl(
        currency,
        realized.cell(),
        figures.settlement.system.cell(),
        commission.cell(),
        figures.unrealized.system.cell(),
        figures.daily.system.cell(),
        figures.net.system.cell(),
        priceSourceLabel(),
        quality.toMcp(),
        figures.partialToMcp(),
        if (realized != null && commission != null) {
            // Computed only when both amounts are known; e.g. realized 150 and commission 4 give
            // "146", otherwise the field is null.
            realized.value.minus(commission.value).toMinScale().toString()
        } else {
            null
        },
        "Werte aus der Lot-Tabelle (FIFO über die gespeicherten Ausführungen) in der Systemwährung " +
            "$currency. realizedPnl enthält das Settlement (separat in settlement ausgewiesen). " +
            "unrealizedPnl und dailyPnl nur, wenn die App den Kontrakt gerade abonniert hat (priceSource) " +
            "— sonst null, nie 0. Null-Beträge sind nicht bestimmbar; quality nennt den Grund, partial " +
            "die Teilsummen der umrechenbaren Lots.",
    )
}

internal fun TradePnl.openPositionsToMcp(): List<McpDbPosition> {
    // Open lots are grouped by canonical symbol so that raw lot symbols match the view's symbol.
    val openLots = lots.filter { it.isOpen }.groupBy { canonicalSymbol(it.symbol) }
    return openPositions.map { view ->
        val positionLots = openLots[view.symbol] ?: emptyList()
        // The account is only named when all open lots of the position belong to the same one.
        val account = positionLots.mapNotNull { it.account }.distinctBy { it.getUuid() }.singleOrNull()
        // Lots get a null trade name since they all belong to this trade; quantity, average entry
        // and unrealized values come unchanged from the view.
        view.toMcp(
            account,
            positionLots.map { it to null },
            view.quantity,
            view.avgEntryPrice,
            view.unrealized,
            view.unrealizedSystem,
        )
    }
}

/** Open positions of all trades, merged per symbol, optionally filtered by a symbol substring. */
internal fun PnlResult.accountPositions(account: AccountDB?, symbolFilter: String?): List<McpDbPosition> {
    // A LinkedHashMap keeps symbols in first-seen order; each entry pairs a view with the trade it
    // came from.
    val groups = LinkedHashMap<String, MutableList<Pair<TradePnl, OpenPositionView>>>()
    // The filter is a case-insensitive substring of the view's symbol; views from every trade with
    // the same symbol land in one group.
    byTrade.values.forEach { tradePnl ->
        tradePnl.openPositions
            .filter { symbolFilter == null || it.symbol.contains(symbolFilter, ignoreCase = true) }
            .forEach { view -> groups.getOrPut(view.symbol) { mutableListOf() }.add(tradePnl to view) }
    }
    return groups.map { entry ->
        val entries = entry.value
        val views = entries.map { it.second }
        // Quantity is the signed sum, absQuantity the sum of magnitudes, which serves as the
        // weight below.
        val quantity = views.fold(XBigNum.ZERO) { acc, v -> acc.plus(v.quantity) }
        val absQuantity = views.fold(XBigNum.ZERO) { acc, v -> acc.plus(v.quantity.abs()) }
        // Average entry weighted by absolute quantity; unknown as soon as one view lacks a price.
        val averageEntry = if (views.all { it.avgEntryPrice != null } && absQuantity != XBigNum.ZERO) {
            // Example: +2 at 10 and -1 at 13 give absQuantity 3 and (2×10 + 1×13) / 3 = 11, while
            // the net quantity is 1.
            views.fold(XBigNum.ZERO) { acc, v -> acc.plus(v.avgEntryPrice!!.times(v.quantity.abs())) }
                .div(absQuantity)
        } else {
            null
        }
        // Unrealized is summed in the first view's currency; the system amount uses the result's
        // currency.
        val unrealized = views.sumOrNull({ it.unrealized }) { v, u -> Money(u, v.currency) }
        val unrealizedSystem = views.sumOrNull({ it.unrealizedSystem }) { _, u -> Money(u, currency) }
        // Open lots of each trade are matched by canonical symbol and tagged with that trade's
        // name.
        val lots = entries.flatMap { (tradePnl, view) ->
            tradePnl.lots
                .filter { it.isOpen && canonicalSymbol(it.symbol) == view.symbol }
                .map { it to tradePnl.trade.name }
        }
        // The first view supplies contract, multiplier, currency and market price; the aggregated
        // values replace its own.
        views.first().toMcp(account, lots, quantity, averageEntry, unrealized, unrealizedSystem)
    }
}

/** Sum of the selected amounts, or null as soon as one of them is missing. */
private fun List<OpenPositionView>.sumOrNull(
    select: (OpenPositionView) -> Money?,
    wrap: (OpenPositionView, XBigNum) -> Money,
): Money? {
    var sum = XBigNum.ZERO
    // return null leaves the whole function at the first missing amount; e.g. 5, null, 7 give
    // null, while 5 and 7 give 12 wrapped with the first view.
    forEach { view ->
        val money = select(view) ?: return null
        sum = sum.plus(money.value)
    }
    // first() needs a non-empty list; the caller only passes groups that hold at least one view.
    return wrap(first(), sum)
}

/** Normalized contract symbol; the raw symbol when it cannot be parsed. */
private fun canonicalSymbol(raw: String): String =
    runCatching { Contract.fromSymbol(raw).symbol }.getOrDefault(raw)

private fun OpenPositionView.toMcp(
    account: AccountDB?,
    lots: List<Pair<PnlLotDB, String?>>,
    quantity: XBigNum,
    averageEntryPrice: XBigNum?,
    unrealized: Money?,
    unrealizedSystem: Money?,
): McpDbPosition {
    // Null for non-options, leaving the option fields at the end null.
    val option = contract as? Option
    // "???" marks an unknown contract; a blank currency becomes null, and lots are listed by entry
    // time.
    return McpDbPosition(
        account?.getName(),
        account?.getAccountNbr(),
        symbol,
        contract?.assetType() ?: "???",
        quantity.toMinScale().toString(),
        averageEntryPrice?.toMinScale()?.toString(),
        multiplier.toMinScale().toString(),
        currency.takeIf { it.isNotBlank() },
        marketPrice?.price?.toMinScale()?.toString(),
        marketPrice?.source?.name,
        marketPrice?.timestamp?.toString(),
        unrealized.cell(),
        unrealizedSystem.cell(),
        lots.sortedBy { it.first.entryTimestamp }.map { (lot, tradeName) ->
            McpDbPositionLot(
                lot.quantity.toMinScale().toString(),
                lot.entryPrice?.toMinScale()?.toString(),
                lot.entryTimestamp.toString(),
                tradeName,
            )
        },
        option?.underlying?.symbol,
        option?.expiration?.toString(),
        option?.strike?.toMinScale()?.toString(),
        option?.right?.name,
    )
}

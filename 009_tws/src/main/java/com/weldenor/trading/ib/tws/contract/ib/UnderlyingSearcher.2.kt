package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.SearchHit
import com.weldenor.trading.common.contract.SearchResult
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.SymbolSamplesResponse
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureIdent
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.channelFlow

/**
 * Durchsucht TWS nach Underlyings — Aktien, Indizes und Futures-Familien — und liefert sie als
 * [SearchHit]s.
 *
 * Aus der Symbolsuche entstehen zunächst vorläufige Treffer; vervollständigt (Name, Optionen,
 * Trefferart) werden sie erst beim Sammeln des Ergebnis-Flows.
 */
class UnderlyingSearcher(
    /** Symbolsuche bei TWS; `null` = keine Antwort, die Suche liefert dann ein leeres Ergebnis. */
    private val searchSymbol: suspend (query: String) -> List<SymbolSamplesResponse.ContractDescription>?,
    /** Kontraktliste für ein Futures-Symbol (alle Laufzeiten). `null` = keine Antwort. */
    private val loadFutureSymbol: suspend (ibSymbol: String) -> List<FutureIdent>?,
    /** Futures-Kontrakte eines IB-Symbols, gruppiert nach dem Root-Symbol ihrer Familie. */
    private val loadFuturesByIbSymbol: suspend (ibSymbol: String) -> Map<String, List<FutureIdent>>,
    /** Kontraktdetails zu einem Underlying; `null` = keine Details. */
    private val loadDetails: suspend (underlying: Underlying) -> ContractDetailsResponse?,
) {

    private val log = KotlinLogging.logger { }

    /** Vorläufiger Treffer aus der Symbolsuche, der erst im Ergebnis-Flow vervollständigt wird. */
    private sealed interface BrokerHit {

        /** Aktie mit der zugehörigen TWS-Beschreibung. */
        data class StockHit(val stock: Stock, val desc: SymbolSamplesResponse.ContractDescription) : BrokerHit

        /** Index; der Name kommt direkt aus der TWS-Beschreibung. */
        data class IndexHit(val index: Index, val desc: SymbolSamplesResponse.ContractDescription) : BrokerHit

        /** IB-Symbol mit FUT-Derivaten; steht für **alle** Futures-Familien dieses Symbols. */
        data class IbSymbolHit(val ibSymbol: String, val desc: SymbolSamplesResponse.ContractDescription) : BrokerHit

        /** Eingabe als Root-Symbol eines Futures, zu dem Kontrakte gefunden wurden. */
        data class RootHit(val rootSymbol: String) : BrokerHit
    }

    /**
     * Sucht nach [query]; [includeStocks], [includeIndexes] und [includeFutures] wählen, welche Arten
     * von Underlyings geliefert werden.
     */
    suspend fun search(
        query: String,
        includeStocks: Boolean,
        includeIndexes: Boolean,
        includeFutures: Boolean,
    ): SearchResult<SearchHit> {
        // Blank queries are rejected with IllegalArgumentException before any TWS call.
        require(query.isNotBlank()) { "query darf nicht leer sein" }

        // No response from TWS gives an empty result without trying the futures root probe.
        val descriptions = searchSymbol(query) ?: return SearchResult.empty()

        val hits = mutableListOf<BrokerHit>()
        val seenIbSymbols = mutableSetOf<String>()
        // Aktien und Indizes werden über ihr Domain-Objekt dedupliziert.
        val seenUnderlyings = mutableSetOf<Underlying>()

        for (desc in descriptions) {

            // Descriptions without a symbol cannot be deduplicated or matched and are skipped.
            val symbol = desc.symbol ?: continue

            // Set.add returns false for a symbol already seen, so an IB symbol with FUT
            // derivatives becomes at most one IbSymbolHit even if TWS lists it several times; this
            // check runs before the secType switch, so a stock description can also produce a
            // futures hit.
            if (includeFutures && desc.derivativeSecTypes.contains("FUT") && seenIbSymbols.add(symbol)) {
                hits.add(BrokerHit.IbSymbolHit(symbol, desc))
            }

            when (desc.secType) {

                "STK" -> if (includeStocks) {

                    // Ungültige Daten lassen den Domain-Konstruktor scheitern; solche Treffer werden übersprungen.
                    runCatching {
                        val s = symbol.fromTwsStockSymbol()
                        // A missing currency throws here and is handled by onFailure like an
                        // invalid symbol.
                        Stock(tickerSymbol=s, currency = desc.currency!!)
                    }.onSuccess { stock ->
                        if (seenUnderlyings.add(stock)) {
                            hits.add(BrokerHit.StockHit(stock, desc))
                        }
                    }.onFailure { e ->
                        log.warn {
                            "TWS lieferte ungültiges Stock-Symbol, wird übersprungen (query='$query'): $desc – ${e.message}"
                        }
                    }
                }

                "IND" -> if (includeIndexes && desc.primaryExchange !in OUT_OF_SCOPE_FUTURE_EXCHANGES) {
                    runCatching {
                        Index(tickerSymbol=symbol, currency = desc.currency!!)
                    }.onSuccess { index ->
                        if (seenUnderlyings.add(index)) {
                            hits.add(BrokerHit.IndexHit(index, desc))
                        }
                    }.onFailure { e ->
                        log.warn { "TWS lieferte ungültigen Index, wird übersprungen (query='$query'): $desc – ${e.message}" }
                    }
                }
            }
        }
        val root = query.uppercase()

        // Kurze Eingaben zusätzlich als Root-Symbol eines Futures probieren.
        if (includeFutures && root !in seenIbSymbols && ROOT_PROBE.matches(root)) {
            val futures = loadFutureSymbol(root)
            // Both null and an empty list mean no root hit; the contracts are loaded again in
            // completeRoot when the flow is collected.
            if (!futures.isNullOrEmpty()) hits.add(BrokerHit.RootHit(root))
        }

        // Nothing runs until the flow is collected; each window of up to WINDOW hits is completed
        // concurrently, but results are sent in hit order because awaits follow the list order.
        // With 40 hits, windows of 16, 16 and 8 run one after another.
        val resultsFlow = channelFlow {
            hits.chunked(WINDOW).forEach { window ->
                coroutineScope {
                    window.map { hit ->
                        async {
                            when (hit) {
                                is BrokerHit.StockHit -> completeStock(query, hit)
                                is BrokerHit.IndexHit -> completeIndex(query, hit)
                                is BrokerHit.IbSymbolHit -> completeIbSymbol(query, hit)
                                is BrokerHit.RootHit -> completeRoot(query, hit)
                            }
                        }
                    }.forEach { it.await().forEach { hit -> send(hit) } }
                }
            }
        }

        // total counts preliminary hits, not final SearchHits: a hit can yield none (no details,
        // no name) or several (one per futures contract), so collected results may differ from
        // total.
        return SearchResult(
            totalExpected = hits.size,
            results = resultsFlow,
        )
    }


    /**
     * Vervollständigt einen Aktientreffer über die Kontraktdetails. Ohne Details oder ohne Namen wird
     * der Treffer übersprungen.
     */
    private suspend fun completeStock(query: String, hit: BrokerHit.StockHit): List<SearchHit> {
        val details = loadDetails(hit.stock)
        if (details == null) {
            log.warn { "Aktie ${hit.stock.symbol} aus der Suche hat keine Kontraktdetails, wird übersprungen (query='$query')" }
            return emptyList()
        }
        // The TWS description takes precedence over the long name from the details; details are
        // still required, since without them the hit is dropped.
        val name = hit.desc.description ?: details.longName ?: run {
            log.warn { "Aktie ${hit.stock.symbol} aus der Suche hat keinen Namen, wird übersprungen (query='$query')" }
            return emptyList()
        }
        // Only stockType "ETF" gives an ETF hit; any other or missing value counts as a stock.
        val kind = if (details.stockType == "ETF") SearchHit.Kind.ETF  else SearchHit.Kind.STOCK
        return listOf(SearchHit(
            underlying = hit.stock,
            name = name,
            kind = kind,
            hasOptions = "OPT" in hit.desc.derivativeSecTypes,
            matchedOn = matchOf(query, hit.stock.tickerSymbol))
        )
    }

    /** Vervollständigt einen Indextreffer; den Namen liefert die TWS-Beschreibung. */
    private fun completeIndex(query: String, hit: BrokerHit.IndexHit): List<SearchHit> {
        val name = hit.desc.description ?: run {
            log.warn { "Index ${hit.index.symbol} aus der Suche hat keinen Namen, wird übersprungen (query='$query')" }
            return emptyList()
        }
        return listOf(
            SearchHit(
                underlying = hit.index,
                name = name,
                kind = SearchHit.Kind.INDEX,
                hasOptions = "OPT" in hit.desc.derivativeSecTypes,
                matchedOn = matchOf(query, hit.index.tickerSymbol),

                )
        )
    }

    /**
     * Vervollständigt ein IB-Symbol: alle Futures-Familien, die unter diesem Symbol handeln. Die Familie,
     * deren Root-Symbol der Anfrage entspricht, kommt zuerst, danach alphabetisch.
     */
    private suspend fun completeIbSymbol(query: String, hit: BrokerHit.IbSymbolHit): List<SearchHit> {
        val families = loadFuturesByIbSymbol(hit.ibSymbol)
        if (families.isEmpty()) {
            log.debug { "IB-Symbol ${hit.ibSymbol} mit FUT-Derivaten hat keine Kontrakte, wird übersprungen (query='$query')" }
            return emptyList()
        }
        val hasOptions = "FOP" in hit.desc.derivativeSecTypes
        // false sorts before true, so the family whose root equals the query (case-insensitive)
        // comes first, the rest alphabetically by root.
        return families.entries
            .sortedWith(compareBy<Map.Entry<String, List<FutureIdent>>> {
                     !it.key.equals(query, ignoreCase = true) }
                    .thenBy { it.key })
            .flatMap { (root, idents) ->
                familyHits(query, root, idents, hasOptions, fallbackName = hit.desc.description)
            }
    }

    /**
     * Vervollständigt einen Root-Probe-Treffer. Über die Details des ersten Kontrakts wird das IB-Symbol
     * ermittelt; dessen Beschreibung liefert Ersatznamen und FOP-Derivate.
     */
    private suspend fun completeRoot(query: String, hit: BrokerHit.RootHit): List<SearchHit> {
        val idents = loadFutureSymbol(hit.rootSymbol).orEmpty()
        val first = idents.firstOrNull()
            ?.let { loadDetails(it.createDomainObject()) }            // nur wegen des IB-Symbols

        // The root symbol and the IB symbol can differ, so a second symbol search by the IB symbol
        // from the details is needed to find the matching FUT description for name and FOP flag.
        val desc = first?.symbol?.let { ibSymbol ->
            searchSymbol(ibSymbol)
                ?.firstOrNull { it.symbol == ibSymbol && "FUT" in it.derivativeSecTypes }
        }

        // Without a matching description, hasOptions is false and the name must come from the
        // contract details.
        return familyHits(query, hit.rootSymbol, idents, desc?.let { "FOP" in it.derivativeSecTypes } ?: false, fallbackName = desc?.description)
    }

    /**
     * Wandelt eine Futures-Familie in Treffer. Kontrakte an ausgeschlossenen Börsen fallen **vor** der
     * Details-Anfrage weg; der Name kommt aus den Details des ersten Kontrakts, sonst aus [fallbackName].
     */
    private suspend fun familyHits(
        query: String,
        root: String,
        idents: List<FutureIdent>,
        hasOptions: Boolean,
        fallbackName: String?,
    ): List<SearchHit> {
        val all = idents.map { it.createDomainObject() }
        val contracts = all.filterNot { it.family.exchange.name in OUT_OF_SCOPE_FUTURE_EXCHANGES }
        // Distinguishes a family that exists only at excluded exchanges from one with no contracts
        // at all, purely for the log message; both return nothing.
        if (all.isNotEmpty() && contracts.isEmpty()) {
            log.debug { "Futures-Familie $root liegt nur an ausgeschlossenen Börsen (${all.map { it.family.exchange }.distinct()}), wird nicht geliefert (query='$query')" }
            return emptyList()
        }
        if (contracts.isEmpty()) {
            log.debug { "Futures-Familie $root hat keine Kontrakte, wird übersprungen (query='$query')" }
            return emptyList()
        }

        // Only the first remaining contract is asked for details, and its long name is used for
        // every contract of the family.
        val name = loadDetails(contracts.first())?.longName ?: fallbackName ?: run {
            log.warn { "Futures-Familie $root ohne Namen, wird übersprungen (query='$query')" }
            return emptyList()
        }
        val match = matchOf(query, root)

        return contracts
            .sortedWith(compareBy({ it.family.exchange.name }, { it.family.rootSymbol }, { it.year }, { it.month }))
            .map { SearchHit(underlying = it, name = name, kind = SearchHit.Kind.FUTURE, hasOptions = hasOptions, matchedOn = match) }
    }

    /** Wie ein Symbol zur Anfrage passt: exakt, als Präfix oder sonst nur über den Namen. */
    private fun matchOf(query: String, symbol: String): SearchHit.Match = when {
        // The exact check must come first, since an exact symbol is also its own prefix.
        symbol.equals(query, ignoreCase = true) -> SearchHit.Match.SYMBOL_EXACT
        symbol.startsWith(query, ignoreCase = true) -> SearchHit.Match.SYMBOL_PREFIX
        else -> SearchHit.Match.NAME
    }

    private companion object {
        /** Anzahl der Treffer, die gemeinsam vervollständigt werden. */
        @Deprecated("Veraltet")
        const val WINDOW = 16

        /** Nur kurze Eingaben aus Großbuchstaben und Ziffern werden als Futures-Root probiert. */
        val ROOT_PROBE = Regex("[A-Z0-9]{1,6}")
    }
}

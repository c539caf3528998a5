package com.weldenor.trading.lot.business.pnl.service

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.lot.business.entity.PnlLotDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.pnl.lots.ContractCache

import mu.KotlinLogging

import kotlin.uuid.Uuid

/**
 * Die selektierten Lots einer Anfrage, gruppiert nach Trade, mit Kontrakt-Aufloesung
 * ueber [contractOf].
 */
class LotSelection(
    val query: PnlQuery,
    val trades: Map<Uuid, TradeDB>,
    val lotsByTrade: Map<Uuid, List<PnlLotDB>>,
) {
    /**
     * The cache is created per selection, so lookups are not shared between queries.
     */
    private val contracts = ContractCache(logger, "Position ohne Preis")

    /** Alle selektierten Lots, unabhängig vom Trade. */
    val lots: List<PnlLotDB> get() = lotsByTrade.values.flatten()

    /** @return Lots eines Tickets, leer wenn es keine hat. */
    fun lotsOf(tradeUuid: Uuid) = lotsByTrade[tradeUuid].orEmpty()

    /** @return true wenn das Ticket zur Anfrage gehoert (auch lotlos). */
    fun contains(tradeUuid: Uuid) = tradeUuid in trades

    /** Kontrakt zu [symbol]; null, wenn keiner bekannt ist. */
    fun contractOf(symbol: String): Contract? = contracts.contract(symbol)

    /** Instrument-Schluessel fuer Live-Kurse zu [symbol]. */
    fun symbolKey(symbol: String): String = contracts.symbolKey(symbol)

    /** Kontrakte aller offenen Lots. */
    fun openContracts(): Set<Contract> =
        lots.asSequence().filter { it.isOpen }.mapNotNull { contractOf(it.symbol) }.toSet()

    companion object {
        // The logger lives in the companion so that it is built once and shared by every
        // selection's contract cache.
        private val logger = KotlinLogging.logger {}

        /** Leere Selektion ohne Trades. */
        fun empty(query: PnlQuery) = LotSelection(query, emptyMap(), emptyMap())
    }
}

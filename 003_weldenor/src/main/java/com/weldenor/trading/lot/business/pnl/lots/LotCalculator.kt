package com.weldenor.trading.lot.business.pnl.lots

import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.PnlLotDB
import com.weldenor.trading.lot.business.entity.TradeDB
import mu.KotlinLogging

/**
 * Baut die PnL-Lots eines Trades aus den zugehörigen Executions (FIFO).
 *
 * Lots sind pro Symbol geführt. Commission und Settlement jeder Execution
 * werden anteilig nach Menge auf die Lots verteilt, an denen sie beteiligt ist.
 */
object LotCalculator {

    private val logger = KotlinLogging.logger {}

    /**
     * Teilstück eines Lots: Entry-Execution, Menge (mit Vorzeichen) und die
     * schließende Execution, falls das Stück glattgestellt wurde.
     * Commission/Settlement sind die auf dieses Stück entfallenden Anteile.
     */
    private class Piece(
        val entry: ExecutionDB,
        val quantity: XBigNum,
        val exit: ExecutionDB?,
    ) {
        var commissionEntry: XBigNum = XBigNum.ZERO
        var commissionExit: XBigNum? = null
        var settlementEntry: XBigNum? = null
        var settlementExit: XBigNum? = null
    }

    /**
     * Noch offener Bestand aus einer Entry-Execution.
     */
    private class OpenLot(val entry: ExecutionDB, var quantity: XBigNum)

    /**
     * Berechnet die Lots zu einem Trade.
     *
     * Die Executions werden nach Symbol gruppiert. Glattgestellte Mengen ergeben
     * Lots mit Exit, die am Ende noch offenen Mengen Lots ohne Exit.
     */
    fun calculate(
        trade: TradeDB,
        executions: List<ExecutionDB>,
        systemCurrency: String,
        fx: FxLookup = FxLookup.default,
    ): List<PnlLotDB> {
        if (executions.isEmpty()) {
            return emptyList()
        }

        // Cache für Kontraktdaten (Symbol-Schlüssel, Währung)
        val run = ContractCache(logger, "Lot-Berechnung nutzt den rohen Text")

        // FIFO setzt chronologisch sortierte Executions voraus.
        val sorted = executions.sortedWith(EXECUTION_ORDER)

        val pieces = mutableListOf<Piece>()
        /**
         * Groups by the normalized symbol key, so spellings mapping to the same key share one FIFO
         * queue; within each group the time order from the sort is kept.
         */
        sorted.groupBy { run.symbolKey(it.getSymbol()) }
            .values
            .forEach { pieces += fifo(it) }

        /**
         * Runs only after all pieces exist, since an execution's share depends on every piece it
         * touches.
         */
        sorted.forEach { distributeShares(it, pieces) }
        return pieces.map { toLot(it, trade, systemCurrency, fx, run) }
    }

    /**
     * Ordnet die Executions eines Symbols per FIFO zu Lot-Stücken.
     */
    private fun fifo(executions: List<ExecutionDB>): List<Piece> {
        val open = ArrayDeque<OpenLot>()
        val pieces = mutableListOf<Piece>()

        for (exec in executions) {
            val size = exec.getSize()
            // A zero size would create empty pieces and a zero total in the share division, so
            // such executions are skipped.
            if (size.isZero()) {
                logger.warn { "Execution ${exec.getUuid()} (${exec.symbol}) hat Menge 0 und wird in der Lot-Berechnung übersprungen" }
                continue
            }

            // Gleiche Richtung wie die offene Position (oder flach) eröffnet
            // neuen Bestand. Sonst werden die ältesten offenen Bestände
            // geschlossen; ein verbleibender Rest dreht die Position.
            val position = open.fold(XBigNum.ZERO) { sum, openLot -> sum + openLot.quantity }
            // A flat position counts as same direction, so after a full close the next execution
            // always opens new stock.
            val sameDirection = position.isZero()
                || (position > XBigNum.ZERO) == (size > XBigNum.ZERO)

            if (sameDirection) {
                // Gleiche Richtung: Position aufstocken
                open.addLast(OpenLot(exec, size))
                continue
            }

            // Gegenrichtung: älteste offene Bestände schließen
            var remaining = size.abs()
            while (remaining > XBigNum.ZERO && open.isNotEmpty()) {
                val lot = open.first()
                val direction = if (lot.quantity > XBigNum.ZERO) XBigNum.ONE else XBigNum.MINUS_ONE
                // Closes at most what the oldest lot still holds; the loop moves on to the next
                // lot until the opposite size is used up.
                val close = minOf(remaining, lot.quantity.abs())
                // The piece keeps the sign of the open lot, so a closed short yields a negative
                // quantity and pnl comes out correct with quantity times price difference.
                pieces += Piece(lot.entry, direction * close, exec)
                lot.quantity -= direction * close

                if (lot.quantity.isZero()) {
                    open.removeFirst()
                }
                remaining -= close
            }

            // Offene Bestände erschöpft: Rest eröffnet die Gegenposition
            if (remaining > XBigNum.ZERO) {
                // The remainder takes the sign of the new execution, e.g. long 5 and sell 8 closes
                // 5 and opens short 3.
                open.addLast(OpenLot(exec, if (size > XBigNum.ZERO) remaining else -remaining))
            }
        }

        // Verbleibende offene Bestände
        for (it in open) {
            pieces += Piece(it.entry, it.quantity, null)
        }
        return pieces
    }

    /**
     * Berechnet die anteilige commission / Settlement anhand der Menge
     */
    private fun distributeShares(exec: ExecutionDB, pieces: List<Piece>) {
        // An execution can be the exit of earlier pieces and the entry of a new piece when it
        // flips the position, so it gets one share per part; identity comparison keeps
        // equal-valued executions apart.
        val parts = pieces.filter { it.exit === exec } + pieces.filter { it.entry === exec }
        if (parts.isEmpty()) {
            return
        }

        // Shares are weighted against the full absolute size; pieces not from FIFO (none here)
        // would leave part of the amount undistributed.
        val total = exec.getSize().abs()
        val weights = parts.map { it.quantity.abs() }
        val commission = exec.getCommission() ?: XBigNum.ZERO
        val commissionShares = shares(commission, weights, total)
        val settlementShares = exec.getSettlement()?.let { shares(it, weights, total) }

        parts.forEachIndexed { i, piece ->
            if (piece.exit === exec) {
                piece.commissionExit = commissionShares[i]
                piece.settlementExit = settlementShares?.get(i)
            } else {
                piece.commissionEntry = commissionShares[i]
                piece.settlementEntry = settlementShares?.get(i)
            }
        }
    }

    // Anteile werden auf SHARE_STEP gerundet; der letzte Anteil nimmt den Rest
    // auf, damit die Summe trotz Rundung stimmt.
    internal val SHARE_STEP = "0.0001".toXBigNum()
    internal fun shares(
        amount: XBigNum,
        weights: List<XBigNum>,
        total: XBigNum,
    ): List<XBigNum> {
        // A single part receives the whole amount unrounded, so no remainder handling is needed.
        if (weights.size == 1) {
            return listOf(amount)    // Einziger
        }

        val result = ArrayList<XBigNum>(weights.size)
        var distributed = XBigNum.ZERO
        val last = weights.size - 1
        for (i in 0 until last) {
            val share = amount
                .times(weights[i])
                .div(total)
                .round(SHARE_STEP)
            result.add(share)
            distributed += share
        }

        // The last share takes the rounding remainder, e.g. 1.00 split over weights 1,1,1 of total
        // 3 gives 0.3333, 0.3333, 0.3334.
        result.add(amount - distributed)
        return result
    }

    /**
     * Baut aus einem Stück den DB-Eintrag inklusive PnL, Commission,
     * Settlement und FX-Umrechnung.
     */
    private fun toLot(
        piece: Piece,
        trade: TradeDB,
        systemCurrency: String,
        fx: FxLookup,
        run: ContractCache,
    ): PnlLotDB {
        val db = PnlLotDB()
        db.trade = trade
        db.account = piece.entry.getAccount()
        db.symbol = piece.entry.getSymbol()
        // Falls back to the contract currency and finally to an empty string; commissionCurrencyOf
        // treats a blank value as missing.
        db.currency = piece.entry.getCurrency() ?: run.contractCurrency(piece.entry.getSymbol()) ?: ""
        db.multiplier = piece.entry.getMultiplier()
        db.quantity = piece.quantity

        db.entryExecution = piece.entry
        db.entryTimestamp = piece.entry.getTimestamp()
        // Trading days are taken in New York time, so a late evening execution in other zones may
        // fall on the previous day.
        db.entryDay = piece.entry.getTimestamp().toNewYorkDay()
        db.entryPrice = piece.entry.getPrice()

        val exit = piece.exit
        if (exit != null) {
            db.exitExecution = exit
            db.exitTimestamp = exit.timestamp
            db.exitDay = exit.getTimestamp().toNewYorkDay()
            db.exitPrice = exit.getPrice()
        }

        val entryPrice = db.entryPrice
        val exitPrice = db.exitPrice
        // Open lots and lots without both prices get no pnl.
        db.pnl = if (exit != null && entryPrice != null && exitPrice != null) {
            db.quantity * (exitPrice - entryPrice) * db.multiplier
        } else {
            null
        }

        db.commissionEntry = piece.commissionEntry
        db.commissionEntryCurrency = commissionCurrencyOf(piece.entry, db.currency)
        if (exit != null) {
            // Closed lots always carry an exit commission, zero when none was assigned; open lots
            // leave it unset.
            db.commissionExit = piece.commissionExit ?: XBigNum.ZERO
            db.commissionExitCurrency = commissionCurrencyOf(exit, db.currency)
        }

        db.settlementEntry = piece.settlementEntry
        db.settlementExit = piece.settlementExit

        // Runs last because it reads the amounts and currencies set above.
        db.applyFx(systemCurrency, fx)
        return db
    }

    /**
     * Commission-Währung der Execution, sonst deren Währung, sonst die
     * Währung des Symbols (falls nicht leer).
     */
    private fun commissionCurrencyOf(execution: ExecutionDB, symbolCurrency: String): String? {
        return execution.getCommissionCurrency() ?: execution.getCurrency()
        ?: symbolCurrency.ifBlank { null }
    }

    /**
     * Version der Berechnungslogik.
     */
    const val LOGIC_VERSION = 1

    /**
     * Feste Reihenfolge der Executions: Zeitstempel, Ident, UUID.
     */
    val EXECUTION_ORDER = compareBy<ExecutionDB>({ it.timestamp }, { it.getIdent().orEmpty() }, { it.getUuid().toString() })
}

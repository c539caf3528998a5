package com.weldenor.trading.lot.business.pnl.service

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.conversion.Money
import com.weldenor.trading.lot.business.entity.PnlLotDB
import com.weldenor.trading.lot.business.pnl.lots.FxLookup
import com.weldenor.trading.lot.business.pnl.lots.isZero

import kotlinx.datetime.LocalDate

/**
 * Reine Einzeltag-Berechnung der P&L.
 *
 *  - offene Lots: gegen den Vortagsschluss; am selben Tag gekauft gegen den Kaufkurs.
 *  - heute geschlossene Lots: am selben Tag gekauft die gebuchte P&L, sonst der
 *    Schlusskurs gegen den Vortagsschluss.
 *  - Gebuehren und Settlements des Kauf- bzw. Schlusstags.
 *
 * Summiert wird in der Handelswaehrung ([tradeCurrency]) und in der Systemwaehrung
 * ([currency]) ueber den [LotRepository.SystemSum]-Akkumulator.
 */
internal object DailyPnl {

    fun figures(
        lots: List<PnlLotDB>,
        today: LocalDate,
        currency: String,
        tradeCurrency: String?,
        fx: FxLookup,
        livePrice: (PnlLotDB) -> XBigNum?,
        priorClose: (PnlLotDB) -> PriorClose?,
        liveRate: (String) -> XBigNum?,
    ): DailyFigures {
        if (lots.isEmpty()) return DailyFigures(PnlAmount.zero(currency), 0)

        var tradeSum = XBigNum.ZERO
        var tradeMissing = false
        // Die Handelswaehrungssumme gilt nur, wenn alle Gebuehren in [tradeCurrency] anfallen.
        var commissionUniform = tradeCurrency != null
        val system = LotRepository.SystemSum(currency)
        val missingPriorCloseSymbols = HashSet<String>()
        var oldestPriorCloseDay: LocalDate? = null

        /** Vortagsschluss eines Lots inkl. Tag-Erfassung fuer die Statuszeile. */
        fun priorCloseOf(lot: PnlLotDB): XBigNum? {
            val close = priorClose(lot)
            if (close == null) {
                missingPriorCloseSymbols.add(lot.symbol)
                return null
            }
            // Keeps the earliest prior-close day across all lots; the first lot that has a prior
            // close simply sets it.
            oldestPriorCloseDay = oldestPriorCloseDay?.let { minOf(it, close.day) } ?: close.day
            return close.price
        }

        /**
         * Einen Beitrag summieren: Handelsbetrag immer, Systemwaehrung zum Kurs aus [rate]
         * (erst bei Bedarf geholt). Fehlt der Betrag oder der Kurs, gilt die Summe als
         * unvollstaendig.
         */
        fun add(amount: XBigNum?, rate: () -> XBigNum?) {
            if (amount == null) {
                tradeMissing = true
                system.missing = true
                return
            }
            tradeSum = tradeSum + amount
            // A zero amount still counts toward the trade sum but skips the rate lookup, so a
            // missing rate never marks a zero contribution as incomplete.
            if (amount.isZero()) return
            // The early return inside run leaves system.value untouched and only flags it missing;
            // the trade sum already holds the amount.
            system.value = system.value + amount * (rate() ?: run {
                system.missing = true
                return
            })
        }

        for (lot in lots) {
            val rates = LotRepository.LotRates(lot, currency, fx)
            // The comparison uses >= rather than ==, so an entry dated after today also counts as
            // bought today.
            val entryToday = lot.entryDay >= today
            val exitToday = lot.exitDay?.let { it >= today } == true
            val quantity = lot.quantity
            val multiplier = lot.multiplier

            if (lot.isOpen) {
                // Gegen den Vortagsschluss; heute gekauft gegen den Kaufkurs. Fehlt ein Kurs,
                // gilt der Beitrag als fehlend.
                val live = livePrice(lot)
                val base = if (entryToday) lot.entryPrice else priorCloseOf(lot)
                // For example, quantity 10, live 105, base 100 and multiplier 1 give 50; if either
                // price is null, the whole contribution is flagged as missing.
                val amount = if (live != null && base != null) quantity * (live - base) * multiplier else null
                add(amount) { liveRate(lot.currency) }
            } else if (exitToday) {
                // Heute geschlossen: heute auch gekauft -> gebuchte P&L, sonst Schlusskurs
                // gegen den Vortagsschluss.
                val pnl = if (entryToday) lot.pnl
                else priorCloseOf(lot)?.let { base -> lot.exitPrice?.let { exit -> quantity * (exit - base) * multiplier } }
                add(pnl) { rates.pnl() }
            }

            if (entryToday) {
                // A commission counts as uniform only if it is zero or booked in the trade
                // currency, with the lot currency used when none is set.
                lot.commissionEntry.let { if (!it.isZero() && (lot.commissionEntryCurrency ?: lot.currency) != tradeCurrency) commissionUniform = false }
                // The entry commission is always subtracted, even when it is zero; the uniformity
                // check just above decides only whether the trade-currency total is reported.
                add(-lot.commissionEntry) { rates.commissionEntry() }
                // null = kein Settlement, kein fehlender Beitrag
                lot.settlementEntry?.let { add(it) { rates.settlementEntry() } }
            }
            if (exitToday) {
                // A null exit commission adds nothing and does not mark the sum as incomplete.
                lot.commissionExit?.let {
                    if (!it.isZero() && (lot.commissionExitCurrency ?: lot.currency) != tradeCurrency) commissionUniform = false
                    add(-it) { rates.commissionExit() }
                }
                lot.settlementExit?.let { add(it) { rates.settlementExit() } }
            }
        }

        // The trade-currency total is dropped whenever any contribution was missing or a
        // commission fell in another currency.
        val trade = tradeCurrency?.takeIf { commissionUniform && !tradeMissing }?.let { Money(tradeSum, it) }
        return DailyFigures(
            daily = system.toAmount(trade),
            missingPriorClose = missingPriorCloseSymbols.size,
            // Tag des aeltesten benutzten Vortagsschlusses, nur wenn keiner fehlt.
            priorCloseDay = oldestPriorCloseDay.takeIf { missingPriorCloseSymbols.isEmpty() },
        )
    }
}

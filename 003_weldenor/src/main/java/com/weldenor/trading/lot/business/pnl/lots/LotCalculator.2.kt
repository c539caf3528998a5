package com.weldenor.trading.lot.business.pnl.lots

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.lot.business.entity.PnlLotDB
import kotlinx.datetime.LocalDate
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

/**
 * Yields null without calling the lookup when the source currency is null or blank, or the day is
 * unknown, so a lot missing either keeps a null rate.
 */
private fun rate(fx: FxLookup, systemCurrency: String, from: String?, day: LocalDate?): XBigNum? =
    if (from.isNullOrBlank() || day == null) null else fx.rate(from, systemCurrency, day)

/**
 * Stores the FX rates into the system currency on a freshly computed tax lot.
 *
 * `fxPnl` converts the lot's `currency` at the exit day. Commissions are converted from their own currency
 * (null currency ⇒ lot currency): `fxCommissionEntry` at the entry day, `fxCommissionExit` at the exit day.
 * Settlement rates convert the lot currency at the entry/exit day and are only set when the settlement exists.
 */
fun PnlLotDB.applyFx(systemCurrency: String, fx: FxLookup) {
    this.systemCurrency = systemCurrency

    // Read once so the pnl, exit commission and exit settlement rates all use the same exit day.
    val ed = exitDay
    fxPnl = rate(fx, systemCurrency, currency, ed)
    fxCommissionEntry = rate(fx, systemCurrency, commissionEntryCurrency ?: currency, entryDay)
    fxCommissionExit = rate(fx, systemCurrency, commissionExitCurrency ?: currency, ed)
    // Even when a settlement exists, the rate stays null if the lot currency or entry day is
    // missing.
    fxSettlementEntry = settlementEntry?.let { rate(fx, systemCurrency, currency, entryDay) }
    fxSettlementExit = settlementExit?.let { rate(fx, systemCurrency, currency, ed) }
}

/** An instant's calendar day in New York. */
fun Instant.toNewYorkDay(): LocalDate = toLocalDateTime(newYorkTimezone).date

/**
 * Compares by value rather than equals, so a zero with any scale counts as zero.
 */
fun XBigNum.isZero(): Boolean = this.compareTo(XBigNum.ZERO) == 0

package com.weldenor.trading.optionstrat.url

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import kotlinx.datetime.Month

/**
 * Ein optionsstrat-Leg fuer den Spezialfall Future-Option, das nur Monat + Jahr kennt, aber keinen
 * Verfallstag — statt eines [OsOptionLeg] mit einer aufgeloesten Options-Referenz.
 *
 * Ein solches Leg muss vom Aufrufer zu einer konkreten Option aufgeloest werden, bevor es in eine
 * Position umgewandelt werden kann (siehe [toOptionPosition]).
 *
 * @property tradingClass Trading-Class des Future-Optionskontrakts.
 * @property strike Ausuebungspreis.
 * @property right Put oder Call.
 * @property size Anzahl Kontrakte.
 * @property price Optionaler Preis des Legs.
 */
internal data class OsUnresolvedFutureOptionLeg(
    val tradingClass: String,
    val month: Month,
    val year: Int,
    val right: Right,
    val strike: XBigNum,
    override val size: XBigNum,
    override val price: XBigNum? = null,
) : OsLeg()

package com.weldenor.trading.lot.relayclient.model

import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.serialization.Serializable

/** Kapital, auf das sich ein Skalierungsfaktor von 1 bezieht (das Musterdepot). */
const val EGS_SCALE_BASE_CAPITAL: Double = 100_000.0

/** Eine Zeile des Musterdepots: Symbol, Positions- und Änderungstext. */
@Serializable
data class EgsMusterdepotRow(
    val symbol: String,
    val position: String,
    val change: String,
)

/** Skalierungsfaktor dieses Kapitals gegenüber [baseCapital]. */
fun Decimal.egsScaleFactor(baseCapital: Double): Double = toDouble() / baseCapital

/** Kapital zum Skalierungsfaktor [factor] gegenüber [baseCapital], auf Cent gerundet. */
fun egsCapitalFromScaleFactor(factor: Double, baseCapital: Double): Decimal {
    // Rejects NaN, infinities, zero and negative factors.
    require(factor.isFinite() && factor > 0.0) { "Skalierungsfaktor muss > 0 sein" }
    // Example: factor 1.5 with base 100000.0 gives "150000.00". Factor 0.123456 gives 12345.6,
    // which becomes "12345.60".
    return Decimal(BigDecimal.valueOf(factor * baseCapital).setScale(2, RoundingMode.HALF_UP).toPlainString())
}

/** Skalierungsfaktor für die Anzeige: höchstens vier Nachkommastellen, ohne Nullen am Ende. */
fun egsFormatScaleFactor(factor: Double): String =
    BigDecimal.valueOf(factor).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

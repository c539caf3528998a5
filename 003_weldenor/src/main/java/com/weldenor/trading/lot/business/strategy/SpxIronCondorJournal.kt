package com.weldenor.trading.lot.business.strategy

import mu.KotlinLogging
import java.util.Locale
import kotlin.math.abs

private val logger = KotlinLogging.logger {}

/** Formatiert einen Betrag unabhängig vom Laufzeit-Locale mit zwei Nachkommastellen. */
fun fmt2(value: Double): String = String.format(Locale.ROOT, "%.2f", value)
/**
 * Formatiert ein vorzeichenbehaftetes Ergebnis. Beträge unter einem halben Cent
 * werden wie die zweistellige Ausgabe auf null gerundet, damit kein künstliches Minus entsteht.
 */
fun fmtSigned2(value: Double): String = fmt2(if (abs(value) < 0.005) 0.0 else value)

package com.weldenor.trading.lot.business.strategy

import mu.KotlinLogging
import java.util.Locale
import kotlin.math.abs


/** Formatiert einen Betrag unabhängig vom Laufzeit-Locale mit zwei Nachkommastellen. */
fun Double.fmt2(): String = String.format(Locale.ROOT, "%.2f", this)
/**
 * Formatiert ein vorzeichenbehaftetes Ergebnis. Beträge unter einem halben Cent
 * werden wie die zweistellige Ausgabe auf null gerundet, damit kein künstliches Minus entsteht.
 */
fun fmtSigned2(value: Double): String = (if (abs(value) < 0.005) 0.0 else value).fmt2()

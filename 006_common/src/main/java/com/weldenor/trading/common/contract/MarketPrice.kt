package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import kotlin.time.Instant

/**
 * Aktueller Preis eines Kontrakts.
 *
 * Historisch [UnderlyingPrice]. Der Preis gilt für alle Kontrakttypen, daher
 * umbenannt auf den allgemeinen Begriff; die alte Bezeichnung bleibt als
 * veralteter Alias.
 */
data class MarketPrice(
  /** Aktueller / zuletzt bekannter Preis. */
  val price: XBigNum,
  /** Zeitpunkt der Preisermittlung (`null`, wenn unbekannt). */
  val timestamp: Instant?,
  /** Quelle des Preises. */
  val source: PriceSource,
  /** Which price this is (mid, mark, last, close), where the source tells. */
  val basis: PriceBasis? = null,
)

/**
 * Keeps old call sites compiling with only a warning, and ReplaceWith lets the IDE rewrite them to
 * MarketPrice.
 */
@Deprecated(
  "Umbenannt: der Preis gilt für alle Kontrakttypen (auch Optionen), nicht nur für Underlyings.",
  ReplaceWith("MarketPrice"),
)
/**
 * As a typealias this is the same type, so values pass between old and new code without
 * conversion.
 */
typealias UnderlyingPrice = MarketPrice

package com.weldenor.trading.common.contract

/**
 * Marktphase zu einem Bar-Zeitpunkt.
 */
enum class MarketSession {
  /** Pre-/After-Market (außerhalb RTH). */
  EXTENDED,

  /** Regular Trading Hours. */
  REGULAR,

  /** Markt geschlossen. */
  CLOSED,
}

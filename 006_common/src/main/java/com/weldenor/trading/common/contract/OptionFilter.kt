package com.weldenor.trading.common.contract

/**
 * Filter danach, ob zu einem Eintrag Optionen existieren.
 */
enum class OptionFilter {
  /** Einträge mit UND ohne Optionen. */
  WITH_AND_WITHOUT,

  /** Nur Einträge mit Optionen. */
  ONLY_WITH,

  /** Nur Einträge ohne Optionen. */
  ONLY_WITHOUT,
  /**
   * The when in accepts has no else branch, so a new constant fails compilation until it is
   * handled there.
   */
  ;

  /** Ob ein Eintrag mit [hasOptions] diesem Filter entspricht. */
  fun accepts(hasOptions: Boolean): Boolean =
    when (this) {
      // Ignores hasOptions, so every entry passes.
      WITH_AND_WITHOUT -> true
      ONLY_WITH -> hasOptions
      ONLY_WITHOUT -> !hasOptions
    }
}

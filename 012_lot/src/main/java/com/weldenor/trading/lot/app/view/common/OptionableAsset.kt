package com.weldenor.trading.lot.app.view.common

import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.FutureFamily
import com.weldenor.trading.common.contract.Underlying

/**
 * Basiswert, auf den Optionen gehandelt werden koennen: entweder ein Einzelwert oder eine Future-Familie.
 */
sealed class OptionableAsset {
  /**
   * Einzelwert wie Aktie oder ETF. Futures sind hier nicht erlaubt, dafuer gibt es [FutureAsset].
   */
  data class Equity(val underlying: Underlying) : OptionableAsset() {
    /**
     * The check runs on every construction, including copy(), so no Equity can wrap a Future.
     */
    init {
      require(underlying !is Future) {
        "Equity darf kein Future sein. Für Futures verwende FutureFamily."
      }
    }
  }

  data class FutureAsset(val futureFamily: FutureFamily) : OptionableAsset()
}

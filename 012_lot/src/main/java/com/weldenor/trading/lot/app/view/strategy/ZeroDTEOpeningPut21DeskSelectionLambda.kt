package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.relay.OpeningPutDefaultsStore

/** Invokable class that returns the defaults desk ID for desk selection. */
internal class ZeroDTEOpeningPut21DeskSelectionLambda {
    /**
     * Returns null when no defaults are stored or they carry no account.
     */
    suspend operator fun invoke(): String? = OpeningPutDefaultsStore.load()?.accountId?.value
}

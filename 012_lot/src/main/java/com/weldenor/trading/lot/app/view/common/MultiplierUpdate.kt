package com.weldenor.trading.lot.app.view.common

import com.weldenor.trading.common.bignum.XBigNum
import javafx.beans.property.SimpleStringProperty
import kotlinx.coroutines.CoroutineScope

/**
 * A task applying a formatted multiplier to a [SimpleStringProperty] on the FX Application
 * Thread.
 */
internal class MultiplierUpdate(
    private val property: SimpleStringProperty,
    private val multiplier: XBigNum,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Text is the multiplier's own string form after a "×" sign, e.g. "×100" for a multiplier
        // printing as 100.
        property.value = "×${multiplier}"
    }
}

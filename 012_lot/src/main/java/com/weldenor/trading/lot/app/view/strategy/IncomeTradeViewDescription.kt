/*
 * Drives the description label from the view's state, and suspends for as long as that state keeps
 * being collected.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.distinctUntilChanged

suspend fun IncomeTradeView.collectDescription(description: Ref.ObjectRef<Label?>) =
    DescriptionStatusFlow(state)
        .distinctUntilChanged()
        .collect(DescriptionUpdater(description = description))

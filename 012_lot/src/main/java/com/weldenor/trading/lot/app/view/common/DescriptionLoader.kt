package com.weldenor.trading.lot.app.view.common

import com.weldenor.trading.lot.util.coroutine.fx
import javafx.beans.property.SimpleStringProperty
import kotlinx.coroutines.CoroutineScope

/**
 * A task resolving the asset's long name and applying it to the description on the FX
 * Application Thread.
 */
internal class DescriptionLoader(
    private val owner: SearchOptionableDialog.OptionableAssetUI,
    private val property: SimpleStringProperty,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Resolved on the calling coroutine's context; only the property write below is moved to
        // the FX thread.
        val longName = owner.catalog.getLongName(owner.representativeContract)
        // JavaFX properties bound to controls must be changed on the FX Application Thread, hence
        // the hand-off.
        fx(DescriptionUpdate(property, longName))
    }
}

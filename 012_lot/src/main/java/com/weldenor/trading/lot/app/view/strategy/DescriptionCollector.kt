/*
 * Maps each emitted Boolean onto the errorPClass pseudo-class of the wrapped label, switching it
 * on or off inside an fx block.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.FlowCollector

internal class DescriptionCollector(private val description: Label) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = fx {
        description.pseudoClassStateChanged(errorPClass, value)
    }
}

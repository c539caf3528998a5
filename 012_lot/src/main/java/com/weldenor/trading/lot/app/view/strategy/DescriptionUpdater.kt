/*
 * Sends changes in the state's success value to a collector for the description label, so that
 * true, true, false reaches it as true, false.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class DescriptionUpdater(
    private val view: SpxIronCondorView,
    private val description: Ref.ObjectRef<Label>,
) {

    suspend fun update() {
        view.state
            .map { it.success }
            .distinctUntilChanged()
            .collect(DescriptionCollector(description.element))
    }

}

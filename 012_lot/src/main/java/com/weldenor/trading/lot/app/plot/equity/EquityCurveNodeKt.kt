/*
 * Helpers that build an EquityCurveNode from a renderer, a state flow and an event callback, hand
 * it to addAndReturn on the receiving pane, and return the node to the caller.
 */
package com.weldenor.trading.lot.app.plot.equity

import com.weldenor.trading.lot.app.javafx.dsl.addAndReturn
import com.weldenor.trading.lot.app.plot.interaction.InteractionEvent
import javafx.scene.layout.Pane
import kotlinx.coroutines.flow.StateFlow
import org.tbee.javafx.scene.layout.MigPane

fun Pane.addEquityCurveNode(
    renderer: EquityCurveRenderer = EquityCurveRenderer.default(),
    state: StateFlow<EquityCurveState>,
    onEvent: (InteractionEvent) -> Unit = {},
): EquityCurveNode {
    return addAndReturn(EquityCurveNode(renderer, state, onEvent))
}

fun MigPane.addEquityCurveNode(
    renderer: EquityCurveRenderer = EquityCurveRenderer.default(),
    state: StateFlow<EquityCurveState>,
    onEvent: (InteractionEvent) -> Unit = {},
    sCc: String? = null
): EquityCurveNode {
    // Builds the same node as the Pane variant and forwards sCc, which defaults to null, to the
    // MigPane overload of addAndReturn.
    return addAndReturn(EquityCurveNode(renderer, state, onEvent), sCc)
}

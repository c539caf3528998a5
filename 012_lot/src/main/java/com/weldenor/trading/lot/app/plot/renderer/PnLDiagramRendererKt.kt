/*
 * Adds a PnLChartNode, wired to the given renderer, state factory and event callback, to a MigPane
 * through addAndReturn with the optional constraint string sCc, and returns the node.
 */
@file:JvmName("PnLDiagramRendererKt")

package com.weldenor.trading.lot.app.plot.renderer

import com.weldenor.trading.lot.app.javafx.dsl.addAndReturn
import com.weldenor.trading.lot.app.plot.PnLChartNode
import com.weldenor.trading.lot.app.plot.PnLDiagramState
import com.weldenor.trading.lot.app.plot.interaction.InteractionEvent
import org.tbee.javafx.scene.layout.MigPane

fun MigPane.addDiagram(
    renderer: PnLDiagramRenderer,
    stateProvider: (Float, Float) -> PnLDiagramState,
    onEvent: (InteractionEvent) -> Unit = {},
    sCc: String? = null,
): PnLChartNode =
    addAndReturn(
        PnLChartNode(
            chartRenderer = renderer,
            stateProvider = stateProvider,
            onEvent = onEvent,
        ),
        sCc,
    )

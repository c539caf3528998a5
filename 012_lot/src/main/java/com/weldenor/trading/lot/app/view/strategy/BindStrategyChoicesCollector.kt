/*
 * Pushes each pair of strategy choices and selected choice into a ComboBox on the fx context,
 * setting a shared flag during the update.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.ComboBox

import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

internal class BindStrategyChoicesCollector(
    private val updating: Ref.BooleanRef,
    private val combo: ComboBox<StrategyChoice>
) : FlowCollector<Pair<List<StrategyChoice>, StrategyChoice>> {
    override suspend fun emit(value: Pair<List<StrategyChoice>, StrategyChoice>) {
        val (choices, selected) = value
        fx {
            // Flag the update so selection listeners can ignore programmatic changes
            updating.element = true
            try {
                // The item list is replaced only when it differs, and the value is set afterwards
                // so the selection applies to the current items.
                if (combo.items != choices) combo.items.setAll(choices)
                combo.value = selected
            } finally {
                updating.element = false
            }
        }
    }
}

package com.weldenor.trading.lot.app.view.strategy

import kotlin.uuid.Uuid

/** A selectable strategy; displays as the strategy's [name]. */
internal data class StrategyChoice(val uuid: Uuid, val name: String) {
    /**
     * Controls that render items through toString show the name. Two strategies with the same name
     * look identical and differ only by uuid.
     */
    override fun toString(): String = name
}

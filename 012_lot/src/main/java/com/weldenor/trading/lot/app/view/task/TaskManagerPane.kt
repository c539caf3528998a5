package com.weldenor.trading.lot.app.view.task

import com.weldenor.trading.lot.app.view.strategy.render
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage

/**
 * Renders an info associated with a task execution in case it is possible
 */
internal fun Any?.renderInfo(): String? = when (val info = this) {
    // A null info renders as null rather than the string "null", so callers can tell that nothing
    // was attached.
    null -> null
    is StrategyMessage -> info.render()
    else -> info.toString()
}

/*
 * Applies only the fields set in the KOptional arguments to a strategy, records a
 * StrategyUpdatedEvent naming those fields, saves the strategy and returns the command.
 */
package com.weldenor.trading.lot.business.cmd.strategy

import com.weldenor.common.kotlin.KOptional
import com.weldenor.trading.lot.business.cmd.execution.optionalUnset
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.StrategyUpdatedEvent
import io.ebean.DB

class UpdateStrategyCmd(
    val strategy: StrategyDB,
    val name: KOptional<String> = optionalUnset(),
    val archived: KOptional<Boolean> = optionalUnset(),
) {
    
    fun execute() = collectEvents {
        mutableListOf<String>().also { propertiesUpdated ->
            name.letIfSet { strategy.name = it; propertiesUpdated += "name" }
            archived.letIfSet { strategy.archived = it; propertiesUpdated += "archived" }
            // Recorded even when nothing was set, then with an empty property array.
            event(StrategyUpdatedEvent(strategy, propertiesUpdated.toTypedArray()))
        }
        // Saved after the event is recorded, whether or not any field changed.
        DB.save(strategy)
        this@UpdateStrategyCmd
    }
}

/*
 * Applies an optional caption change to a step and raises StepUpdatedEvent naming the changed
 * properties. It then saves the step and returns the command.
 */
package com.weldenor.trading.lot.business.cmd.step

import com.weldenor.common.kotlin.KOptional
import com.weldenor.trading.lot.business.cmd.execution.optionalUnset
import com.weldenor.trading.lot.business.entity.StepDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.StepUpdatedEvent

import io.ebean.DB

class UpdateStepCmd(
        val step: StepDB,
        val caption: KOptional<String> = optionalUnset())
{
    fun execute(): UpdateStepCmd = collectEvents {
        val properties = mutableListOf<String>()

        caption.letIfSet {
            step.caption = it

            properties.add("caption")
        }

        // Raised even when caption is unset, and then carries an empty property list.
        event(StepUpdatedEvent(step, *properties.toTypedArray()))

        DB.save(step)

        this;
    }
}

/*
 * Applies an optional caption change to a part and raises PartUpdatedEvent naming the changed
 * properties. It then saves the part and returns the command.
 */
package com.weldenor.trading.lot.business.cmd.part

import com.weldenor.common.kotlin.KOptional
import com.weldenor.trading.lot.business.cmd.execution.optionalUnset
import com.weldenor.trading.lot.business.entity.PartDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.PartUpdatedEvent

import io.ebean.DB

class UpdatePartCmd(
        val part: PartDB,
        val caption: KOptional<String> = optionalUnset())
{
    fun execute(): UpdatePartCmd = collectEvents {
        val properties = mutableListOf<String>()

        caption.letIfSet {
            part.caption = it

            properties.add("caption")
        }

        // Raised even when caption is unset, and then carries an empty property list.
        event(PartUpdatedEvent(part, *properties.toTypedArray()))

        DB.save(part)

        this;
    }
}

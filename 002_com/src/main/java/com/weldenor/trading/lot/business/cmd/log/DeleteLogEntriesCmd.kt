/*
 * Raises a LogEntryDeletedEvent per log entry within collectEvents, then deletes them all in one
 * call.
 */
package com.weldenor.trading.lot.business.cmd.log

import com.weldenor.trading.lot.business.entity.LogEntryDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.LogEntryDeletedEvent

import io.ebean.DB

class DeleteLogEntriesCmd(
        val logEntries: List<LogEntryDB>)
{
    fun execute(): Int = collectEvents {
        for (logEntry in logEntries) {
            event(LogEntryDeletedEvent(logEntry))
        }

        // The deleted-row count is the block's last value, so execute returns it as its Int
        // result.
        DB.deleteAll(logEntries)
    }
}

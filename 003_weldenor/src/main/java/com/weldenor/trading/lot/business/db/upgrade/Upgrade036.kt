package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import kotlin.uuid.Uuid

/**
 * Erweitert Execution um einen optionalen Gegenparteien-Verweis:
 * - Column "counterpart_id" auf Execution, Foreign Key auf Execution.uuid
 *   und Unique Key auf Column "counterpart_id".
 *
 * Es ist immer nur EINE Verknuepfung je Execution zulaessig.
 */
class Upgrade036 : AbstractDatabaseUpgrade() {

    override fun buildCommands() {

        // Nullable, so existing executions keep NULL and have no counterpart.
        addColumn("execution", "counterpart_id", Uuid::class)
        addForeignKey("execution", "fk_execution_counterpart", "execution", mapOf("counterpart_id" to "uuid"))
        // The unique key lets each execution be the counterpart of at most one other execution.
        // Several rows may still hold NULL.
        addUniqueKey("execution", "uk_execution_counterpart_id", listOf("counterpart_id"))
    }

}

/*
 * Removes generic containers that belong to neither a trade nor a strategy, then adds a check
 * constraint so such containers cannot be stored again.
 */
package com.weldenor.trading.lot.business.db.upgrade

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

class Upgrade021: AbstractDatabaseUpgrade() {

    override fun buildCommands() {

        // Delete containers without Owner
        custom { con ->
            con.createQuery("""
                DELETE FROM "$TABLE_GenericValue"
                WHERE "$COLUMN_CONTAINER_ID" IN (
                    SELECT "$COLUMN_UUID" FROM "$TABLE_GenericContainer"
                    WHERE "$COLUMN_TRADE_ID" IS NULL AND "$COLUMN_STRATEGY_ID" IS NULL
                )
            """.trimIndent())
                .executeUpdate()
        }

        // Runs after the value delete above, which uses the same owner test, so no value row is
        // left pointing at a removed container.
        custom { con ->
            con.createQuery("""
                DELETE FROM "$TABLE_GenericContainer" WHERE "$COLUMN_TRADE_ID" IS NULL AND "$COLUMN_STRATEGY_ID" IS NULL
            """.trimIndent())
                .executeUpdate()
        }

        // Added only after the cleanup, because the check would fail on existing rows with both
        // owners null; Upgrade028 drops it again.
        custom { con ->
            con.createQuery("""
                ALTER TABLE "$TABLE_GenericContainer"
                ADD CONSTRAINT "chk_generic_container_owner"
                CHECK ("$COLUMN_TRADE_ID" IS NOT NULL OR "$COLUMN_STRATEGY_ID" IS NOT NULL)
            """.trimIndent())
                .executeUpdate()
        }

    }

}

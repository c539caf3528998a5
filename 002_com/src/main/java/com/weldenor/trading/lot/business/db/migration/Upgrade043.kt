/*
 * Drops the not-null rule on part.caption, so a part may be stored without a caption.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade043: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        removeNotNullConstraint(
            tableName = "part",
            columnName = "caption",
        )
    }
}

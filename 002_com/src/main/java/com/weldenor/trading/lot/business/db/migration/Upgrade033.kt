/*
 * Makes workspace.content required; any existing null content would make this fail.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade033: AbstractDatabaseUpgrade() {

    override fun buildCommands() {
        addNotNullConstraint("workspace", "content")
    }
}

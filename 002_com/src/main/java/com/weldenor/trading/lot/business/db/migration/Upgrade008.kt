/*
 * Drops both license columns from config, and any values stored in them are lost.
 */
package com.weldenor.trading.lot.business.db.migration

class Upgrade008 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        dropColumn("config", "license_username")
        dropColumn("config", "license_password")
    }
}

/*
 * Seeds one symbol row, a generic container and one generic value, linking the three inserts
 * through ids drawn from Random.nextLong. The inserts follow the foreign keys set up in
 * Upgrade001: the container references the symbol, and the value references the container.
 */
package com.weldenor.trading.lot.business.db.migration

import kotlin.random.Random

class Upgrade002 : AbstractDatabaseUpgrade() {

    override fun buildCommands() {

        // symbolId is kept so that the container insert can use it as its symbol_id.
        val symbolId = Random.nextLong()
        insert(
            "symbol", mapOf(
                "id" to symbolId,
                "version" to 0,
                "symbol" to "EUR.USD"
            )
        )

        val genericContainerId = Random.nextLong()
        insert(
            "generic_container", mapOf(
                "id" to genericContainerId,
                "version" to 0L,
                "symbol_id" to symbolId
            )
        )

        val genValueId = Random.nextLong()
        insert(
            "generic_value", mapOf(
                "id" to genValueId,
                "version" to 0,
                "container_id" to genericContainerId,
                "context" to "IB",
                "key" to "SYMBOL_CON_ID",
                "int_value" to 12087792
            )
        )

    }
}

/*
 * Persists one OrderDB for each (ident, content) pair. Each order has no trade, the given account
 * (null by default) and the current time as its creation time. All saves run in one transaction
 * that commits after the last one, and the command returns itself.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.common.now
import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.entity.OrderDB
import com.weldenor.trading.lot.common.event.collectEvents

import io.ebean.DB

import mu.KotlinLogging

class CreateOrderCmd(
    val orders: Array<Pair<String, String>>,
    val account: String? = null,
) {
    fun execute() = retryOnConflict {
        collectEvents {
            DB.beginTransaction().use { transaction ->
                orders.forEach { (ident, content) ->
                    OrderDB().apply {
                        this.ident = ident
                        this.content = content
                        // The trade is explicitly cleared, so these orders start out unattached.
                        this.setTrade(null)
                        this.setAccount(this@CreateOrderCmd.account)
                        this.setCreated(now())
                    }.also { order -> DB.save(order) }
                }
                transaction.commit()
            }

            this@CreateOrderCmd
        }
    }

    companion object {
        private val logger = KotlinLogging.logger { }
    }
}

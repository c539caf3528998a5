/*
 * Resolves a strategy and then a trade through caller-supplied functions, and creates one OrderDB
 * per (ident, content) pair linked to that trade and account, stamped with the current time.
 * findOrCreateTrade receives the strategy just resolved, so strategy must be set first. The
 * lookups and saves share one transaction opened inside withFindOrCreateLock. The results remain
 * available in strategy and trade.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.common.now
import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.entity.OrderDB
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.common.event.collectEvents

import io.ebean.DB

import mu.KotlinLogging

class CreateTradeAndOrderCmd(
    val findOrCreateStrategy: () -> StrategyDB,
    val findOrCreateTrade: (StrategyDB) -> TradeDB,
    val orders: Array<Pair<String, String>>,
    val account: String?,
) {
    /**
     * Both fields are set during execute and can be read safely only after it returns.
     */
    lateinit var strategy: StrategyDB
    lateinit var trade: TradeDB

    fun execute() = retryOnConflict {
        collectEvents {
            withFindOrCreateLock {
                DB.beginTransaction().use { transaction ->
                    strategy = findOrCreateStrategy()
                    trade = findOrCreateTrade(strategy)
                    orders.forEach { (ident, content) ->
                        OrderDB().apply {
                            this.ident = ident
                            this.content = content
                            this.setTrade(this@CreateTradeAndOrderCmd.trade)
                            this.setAccount(this@CreateTradeAndOrderCmd.account)
                            this.setCreated(now())
                        }.also { trade.getOrders().add(it) }.also { DB.save(it) }
                    }
                    transaction.commit()
                }
            }

            this@CreateTradeAndOrderCmd
        }
    }

    companion object {
        private val logger = KotlinLogging.logger { }
    }
}

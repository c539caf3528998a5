/*
 * Creates a strategy for a user inside collectEvents: a new StrategyDB gets the given name and
 * user, is saved through Ebean, then a StrategyCreated event is recorded for it, and the command
 * returns itself.
 */
package com.weldenor.trading.lot.business.cmd.strategy

import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.UserDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.StrategyCreated
import io.ebean.DB

class CreateStrategyCmd(val user: UserDB, val name: String) {
    /**
     * Assigned only when execute runs, so reading it before then throws.
     */
    lateinit var strategy: StrategyDB
    
    fun execute() = collectEvents {
        strategy = StrategyDB().apply {
            this.name = this@CreateStrategyCmd.name
            this.user = this@CreateStrategyCmd.user
        }.also { DB.save(it) }.also { event(StrategyCreated(it)) }
        return@collectEvents this@CreateStrategyCmd
    }
}

/*
 * Bundles suspend getter and setter lambdas for the current user, strategy, trade, step and trade
 * part, so AI-side code can read and replace these entities without knowing where they are stored.
 */
package com.weldenor.trading.lot.business.ai

import com.weldenor.trading.lot.business.entity.PartDB
import com.weldenor.trading.lot.business.entity.StepDB
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.UserDB

open class AiContext(
    val getCurrentUser: suspend () -> UserDB,
    val getStrategy: suspend () -> StrategyDB,
    val setStrategy: suspend (StrategyDB) -> Unit,
    val getTrade: suspend () -> TradeDB,
    val setTrade: suspend (TradeDB) -> Unit,
    val getStep: suspend () -> StepDB,
    val setStep: suspend (StepDB) -> Unit,
    val getTradePart: suspend () -> PartDB,
    val setTradePart: suspend (PartDB) -> Unit,
)

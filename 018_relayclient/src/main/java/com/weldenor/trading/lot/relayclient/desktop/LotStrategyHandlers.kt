/*
 * Declares the strategy operations a desktop host supplies. Each is keyed by StrategyId: list,
 * describe, query status and current options, activate with params, and deactivate, each returning
 * a model result.
 */
package com.weldenor.trading.lot.relayclient.desktop

import com.weldenor.trading.lot.relayclient.model.RemoteStrategyStatus
import com.weldenor.trading.lot.relayclient.model.StrategyDescription
import com.weldenor.trading.lot.relayclient.model.StrategyId
import com.weldenor.trading.lot.relayclient.model.StrategyOptions
import com.weldenor.trading.lot.relayclient.model.StrategyParams
import com.weldenor.trading.lot.relayclient.model.StrategySummary
import com.weldenor.trading.lot.relayclient.model.TransitionResult
import kotlinx.serialization.json.JsonObject

interface LotStrategyHandlers {
    suspend fun list(): List<StrategySummary>

    suspend fun describe(id: StrategyId): StrategyDescription<*, *>

    suspend fun status(id: StrategyId): RemoteStrategyStatus

    suspend fun activate(id: StrategyId, params: StrategyParams): TransitionResult

    suspend fun deactivate(id: StrategyId): TransitionResult

    suspend fun currentOptions(id: StrategyId): StrategyOptions

    /**
     * The default body returns null, so implementers that don't override this give no preview
     * object.
     */
    suspend fun preview(id: StrategyId, params: StrategyParams): JsonObject? = null

    /**
     * Unlike the other members this is not suspending, so callers can check it outside a
     * coroutine.
     */
    fun isReady(): Boolean
}

package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.relayclient.model.RemoteStrategyStatus
import com.weldenor.trading.lot.relayclient.model.StrategyDescription
import com.weldenor.trading.lot.relayclient.model.StrategyOptions
import com.weldenor.trading.lot.relayclient.model.StrategyParams
import com.weldenor.trading.lot.relayclient.model.TransitionResult
import com.weldenor.trading.lot.relayclient.registry.StrategyEntry
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

/**
 * Remote-Steuerung einer lokalen Strategie über den Relay.
 */
interface RemoteStrategyBinding {
	/**
	 * Its id selects this binding in RelayStrategyHandlers, so ids should be unique across
	 * bindings.
	 */
	val entry: StrategyEntry<*, *, *>
	/** Lizenz-Status der Strategie (true = lizenziert). */
	val licensed: StateFlow<Boolean>

	/**
	 * Read synchronously for list and status, so it must always hold a current value.
	 */
	val status: StateFlow<RemoteStrategyStatus>
	suspend fun describe(): StrategyDescription<*, *>
	suspend fun currentOptions(): StrategyOptions
	/**
	 * Called only when licensed is true; the result goes back to the relay unchanged.
	 */
	suspend fun activate(params: StrategyParams): TransitionResult
	suspend fun deactivate(): TransitionResult

	/**
	 * Vorschau für [activate] mit diesen [params].
	 * `null`, wenn die Strategie keine Vorschau liefert.
	 */
	suspend fun preview(params: StrategyParams): JsonObject? = null
}

package com.weldenor.trading.lot.relayclient.registry

import com.weldenor.trading.lot.relayclient.model.ParamsBounds
import com.weldenor.trading.lot.relayclient.model.RemoteStrategyStatus
import com.weldenor.trading.lot.relayclient.model.RemoteText
import com.weldenor.trading.lot.relayclient.model.StrategyId
import com.weldenor.trading.lot.relayclient.model.StrategyOptions
import com.weldenor.trading.lot.relayclient.model.StrategyParams
import com.weldenor.trading.lot.relayclient.model.ValidationError
import kotlinx.serialization.KSerializer

/**
 * Registry-Eintrag einer Strategie: Wire-Id, Anzeigename, Serializer, Validator und Standard-Grenzen.
 * Die `*Erased`-Varianten nehmen die Basistypen; Parameter einer anderen Strategie werden abgewiesen.
 */
class StrategyEntry<P : StrategyParams, O : StrategyOptions, S : RemoteStrategyStatus>(
    val id: StrategyId,
    val name: String,
    val paramsSerializer: KSerializer<P>,
    val optionsSerializer: KSerializer<O>,
    val statusSerializer: KSerializer<S>,
    val validate: (P, O?) -> List<ValidationError>,
    val bounds: ParamsBounds<P>,
) {
    /**
     * Always the same value as name.
     */
    val displayName: String get() = name

    /** Die Grenzen, die gelten, wenn die Konfiguration keine eigenen setzt. */
    val defaultBounds: ParamsBounds<P> get() = bounds

    /** Validiert [params] gegen [options] (die aktuellen Optionen dieser Strategie). */
    fun validateErased(params: StrategyParams, options: StrategyOptions?): List<ValidationError> =
        validate(cast(params), castOptions(options))

    /** Verstöße von [params] gegen [bounds] (Grenzen dieser Strategie). */
    fun boundsViolationsErased(bounds: ParamsBounds<*>, params: StrategyParams): List<String> =
        castBounds(bounds).violations(cast(params))

    /**
     * Bilingual counterpart of boundsViolationsErased. Params from another strategy are rejected
     * the same way.
     */
    fun boundsViolationsTextErased(bounds: ParamsBounds<*>, params: StrategyParams): List<RemoteText> =
        castBounds(bounds).violationsText(cast(params))

    private fun cast(params: StrategyParams): P {
        // Params of another strategy throw IllegalArgumentException here, before the unchecked
        // cast.
        require(LotStrategies.entryFor(params).id == id) { "params passen nicht zu strategyId '$id'" }
        // Generics are erased at runtime, so this cast checks nothing. The require above is the
        // actual check.
        @Suppress("UNCHECKED_CAST")
        return params as P
    }

    // The options come from the handler of this same strategy, so they have type O.
    @Suppress("UNCHECKED_CAST")
    private fun castOptions(options: StrategyOptions?): O? = options as O?

    @Suppress("UNCHECKED_CAST")
    private fun castBounds(bounds: ParamsBounds<*>): ParamsBounds<P> = bounds as ParamsBounds<P>
}

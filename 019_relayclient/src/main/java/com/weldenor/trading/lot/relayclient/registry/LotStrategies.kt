/*
 * Builds one StrategyEntry per trading strategy, each tying a strategy id to a display name, the
 * serializers for its params, options and status types, a validator and a default bounds instance.
 * The entries are properties of a singleton object, so they are built once, on first access to
 * LotStrategies, and every caller shares them. ALL gathers them for iteration, byId finds one by
 * comparing ids in ALL's order, and entryFor maps a params value to its entry by type check.
 * Because entryFor is an expression-bodied when with no else branch, a new StrategyParams subtype
 * needs a matching branch here before the code compiles, while byId only finds a new entry once it
 * is also listed in ALL.
 */
package com.weldenor.trading.lot.relayclient.registry

import com.weldenor.trading.lot.relayclient.model.EgsBounds
import com.weldenor.trading.lot.relayclient.model.EgsOptions
import com.weldenor.trading.lot.relayclient.model.EgsParams
import com.weldenor.trading.lot.relayclient.model.EgsStatus
import com.weldenor.trading.lot.relayclient.model.EQUITY_GROWTH_SYSTEM_STRATEGY_ID
import com.weldenor.trading.lot.relayclient.model.FourDteBounds
import com.weldenor.trading.lot.relayclient.model.FourDteOptions
import com.weldenor.trading.lot.relayclient.model.FourDteParams
import com.weldenor.trading.lot.relayclient.model.FourDteStatus
import com.weldenor.trading.lot.relayclient.model.FOUR_DTE_STRATEGY_ID
import com.weldenor.trading.lot.relayclient.model.FourtyFiveDteBounds
import com.weldenor.trading.lot.relayclient.model.FourtyFiveDteOptions
import com.weldenor.trading.lot.relayclient.model.FourtyFiveDteParams
import com.weldenor.trading.lot.relayclient.model.FourtyFiveDteStatus
import com.weldenor.trading.lot.relayclient.model.FOURTY_FIVE_DTE_STRATEGY_ID
import com.weldenor.trading.lot.relayclient.model.MmsBounds
import com.weldenor.trading.lot.relayclient.model.MmsOptions
import com.weldenor.trading.lot.relayclient.model.MmsParams
import com.weldenor.trading.lot.relayclient.model.MmsStatus
import com.weldenor.trading.lot.relayclient.model.MMS_STRATEGY_ID
import com.weldenor.trading.lot.relayclient.model.OpeningPutBounds
import com.weldenor.trading.lot.relayclient.model.OpeningPutIWMBounds
import com.weldenor.trading.lot.relayclient.model.OpeningPutIWMOptions
import com.weldenor.trading.lot.relayclient.model.OpeningPutIWMParams
import com.weldenor.trading.lot.relayclient.model.OpeningPutIWMStatus
import com.weldenor.trading.lot.relayclient.model.OPENING_PUT_IWM_STRATEGY_ID
import com.weldenor.trading.lot.relayclient.model.OpeningPutOptions
import com.weldenor.trading.lot.relayclient.model.OpeningPutParams
import com.weldenor.trading.lot.relayclient.model.OpeningPutStatus
import com.weldenor.trading.lot.relayclient.model.OPENING_PUT_STRATEGY_ID
import com.weldenor.trading.lot.relayclient.model.OpeningStockBounds
import com.weldenor.trading.lot.relayclient.model.OpeningStockOptions
import com.weldenor.trading.lot.relayclient.model.OpeningStockParams
import com.weldenor.trading.lot.relayclient.model.OpeningStockStatus
import com.weldenor.trading.lot.relayclient.model.OPENING_STOCK_STRATEGY_ID
import com.weldenor.trading.lot.relayclient.model.SpxIronCondorBounds
import com.weldenor.trading.lot.relayclient.model.SpxIronCondorOptions
import com.weldenor.trading.lot.relayclient.model.SpxIronCondorParams
import com.weldenor.trading.lot.relayclient.model.SpxIronCondorStatus
import com.weldenor.trading.lot.relayclient.model.SPX_IRON_CONDOR_STRATEGY_ID
import com.weldenor.trading.lot.relayclient.model.StrategyId
import com.weldenor.trading.lot.relayclient.model.StrategyParams
import com.weldenor.trading.lot.relayclient.model.validateEquityGrowthSystem
import com.weldenor.trading.lot.relayclient.model.validateFourDte
import com.weldenor.trading.lot.relayclient.model.validateFourtyFiveDte
import com.weldenor.trading.lot.relayclient.model.validateMms
import com.weldenor.trading.lot.relayclient.model.validateOpeningPut
import com.weldenor.trading.lot.relayclient.model.validateOpeningPutIWM
import com.weldenor.trading.lot.relayclient.model.validateOpeningStock
import com.weldenor.trading.lot.relayclient.model.validateSpxIronCondor

/**
 * Registry of every trading strategy: its id, display name, serializers,
 * validator and parameter bounds.
 */
object LotStrategies {

    /**
     * The three type arguments bind params, options and status to one strategy, so a serializer
     * for another strategy's type does not fit here; every entry below follows the same pattern.
     */
    val MMS = StrategyEntry<MmsParams, MmsOptions, MmsStatus>(
        id = MMS_STRATEGY_ID,
        name = "MMS",
        paramsSerializer = MmsParams.serializer(),
        optionsSerializer = MmsOptions.serializer(),
        statusSerializer = MmsStatus.serializer(),
        validate = ::validateMms,
        bounds = MmsBounds(),
    )

    /**
     * The name is display text only; entries are found by id through byId or by params type
     * through entryFor, so changing the name does not change lookup.
     */
    val OPENING_PUT = StrategyEntry<OpeningPutParams, OpeningPutOptions, OpeningPutStatus>(
        id = OPENING_PUT_STRATEGY_ID,
        name = "0DTE Opening Put",
        paramsSerializer = OpeningPutParams.serializer(),
        optionsSerializer = OpeningPutOptions.serializer(),
        statusSerializer = OpeningPutStatus.serializer(),
        validate = ::validateOpeningPut,
        bounds = OpeningPutBounds(),
    )

    /**
     * This entry has its own params type, separate from OPENING_PUT's, so entryFor sends each type
     * to its own entry. The is branches are tried top to bottom, so a value that matched two
     * branches would go to the earlier one.
     */
    val OPENING_PUT_IWM = StrategyEntry<OpeningPutIWMParams, OpeningPutIWMOptions, OpeningPutIWMStatus>(
        id = OPENING_PUT_IWM_STRATEGY_ID,
        name = "0DTE Opening Put IWM",
        paramsSerializer = OpeningPutIWMParams.serializer(),
        optionsSerializer = OpeningPutIWMOptions.serializer(),
        statusSerializer = OpeningPutIWMStatus.serializer(),
        validate = ::validateOpeningPutIWM,
        bounds = OpeningPutIWMBounds(),
    )

    /**
     * This entry is declared before FOUR_DTE but sits after FOURTY_FIVE_DTE in ALL. Iteration and
     * byId see ALL's order, not the order of declaration.
     */
    val EQUITY_GROWTH_SYSTEM = StrategyEntry<EgsParams, EgsOptions, EgsStatus>(
        id = EQUITY_GROWTH_SYSTEM_STRATEGY_ID,
        name = "Equity Growth System",
        paramsSerializer = EgsParams.serializer(),
        optionsSerializer = EgsOptions.serializer(),
        statusSerializer = EgsStatus.serializer(),
        validate = ::validateEquityGrowthSystem,
        bounds = EgsBounds(),
    )

    /**
     * The bounds object is built with no arguments, so it carries whatever defaults
     * OpeningStockBounds declares, and the entry holds that one instance for the life of the
     * object.
     */
    val OPENING_STOCK = StrategyEntry<OpeningStockParams, OpeningStockOptions, OpeningStockStatus>(
        id = OPENING_STOCK_STRATEGY_ID,
        name = "Opening Stock",
        paramsSerializer = OpeningStockParams.serializer(),
        optionsSerializer = OpeningStockOptions.serializer(),
        statusSerializer = OpeningStockStatus.serializer(),
        validate = ::validateOpeningStock,
        bounds = OpeningStockBounds(),
    )

    /**
     * byId returns the first match in ALL. If two entries ever shared an id, the one listed
     * earlier would win; FOUR_DTE, for example, would shadow EQUITY_GROWTH_SYSTEM, which could
     * then no longer be found by id.
     */
    val FOUR_DTE = StrategyEntry<FourDteParams, FourDteOptions, FourDteStatus>(
        id = FOUR_DTE_STRATEGY_ID,
        name = "4DTE Weekly Trade",
        paramsSerializer = FourDteParams.serializer(),
        optionsSerializer = FourDteOptions.serializer(),
        statusSerializer = FourDteStatus.serializer(),
        validate = ::validateFourDte,
        bounds = FourDteBounds(),
    )

    /**
     * validate holds a reference to a top-level function, not the result of a call. Nothing is
     * checked when the entry is built, and callers run the validator later through the entry.
     */
    val FOURTY_FIVE_DTE = StrategyEntry<FourtyFiveDteParams, FourtyFiveDteOptions, FourtyFiveDteStatus>(
        id = FOURTY_FIVE_DTE_STRATEGY_ID,
        name = "45DTE Strangle",
        paramsSerializer = FourtyFiveDteParams.serializer(),
        optionsSerializer = FourtyFiveDteOptions.serializer(),
        statusSerializer = FourtyFiveDteStatus.serializer(),
        validate = ::validateFourtyFiveDte,
        bounds = FourtyFiveDteBounds(),
    )

    /**
     * Object properties are initialized in declaration order, so ALL, declared after this last
     * entry, sees all eight entries already built. Keep ALL below every entry; placed above one,
     * it would read that property before the property was set.
     */
    val SPX_IRON_CONDOR = StrategyEntry<SpxIronCondorParams, SpxIronCondorOptions, SpxIronCondorStatus>(
        id = SPX_IRON_CONDOR_STRATEGY_ID,
        name = "SPX Iron Condor",
        paramsSerializer = SpxIronCondorParams.serializer(),
        optionsSerializer = SpxIronCondorOptions.serializer(),
        statusSerializer = SpxIronCondorStatus.serializer(),
        validate = ::validateSpxIronCondor,
        bounds = SpxIronCondorBounds(),
    )

    /** Every registered strategy, for generic "over all" iteration. */
    val ALL: List<StrategyEntry<*, *, *>> = listOf(
        MMS, OPENING_PUT, OPENING_PUT_IWM, FOUR_DTE, FOURTY_FIVE_DTE, EQUITY_GROWTH_SYSTEM,
        OPENING_STOCK, SPX_IRON_CONDOR
    )

    /** Lookup by wire id; null when no strategy has that id. */
    fun byId(id: StrategyId): StrategyEntry<*, *, *>? =
        ALL.firstOrNull { it.id == id }

    /** Maps a params value to the entry of the strategy it belongs to. */
    fun entryFor(params: StrategyParams): StrategyEntry<*, *, *> = when (params) {
        is MmsParams -> MMS
        is OpeningPutParams -> OPENING_PUT
        is OpeningPutIWMParams -> OPENING_PUT_IWM
        is FourDteParams -> FOUR_DTE
        is FourtyFiveDteParams -> FOURTY_FIVE_DTE
        is EgsParams -> EQUITY_GROWTH_SYSTEM
        is OpeningStockParams -> OPENING_STOCK
        is SpxIronCondorParams -> SPX_IRON_CONDOR
    }
}

/*
 * Converts strategy parameters to and from the flat string maps that a generic strategy form
 * edits, for the seven option types listed in supports. Seeding a form is done in two passes.
 * rawDefaults builds per-unit values from the remembered params or from built-in fallbacks, and
 * parse then checks that seed so the fields it rejects can be blanked. Parsing wraps the field map
 * in a FormReader and builds typed params through small per-section readers. It returns the
 * reader's errors when a required field cannot be read, and the unit's validate function errors
 * when a constraint fails. The object holds no state, so each call depends only on its arguments.
 */
package com.weldenor.trading.lot.relayclient.form

import com.weldenor.trading.lot.relayclient.model.AccountId
import com.weldenor.trading.lot.relayclient.model.AccountRef
import com.weldenor.trading.lot.relayclient.model.ChecklistGates
import com.weldenor.trading.lot.relayclient.model.EGS_SCALE_BASE_CAPITAL
import com.weldenor.trading.lot.relayclient.model.EgsOptions
import com.weldenor.trading.lot.relayclient.model.EgsParams
import com.weldenor.trading.lot.relayclient.model.EgsSource
import com.weldenor.trading.lot.relayclient.model.FourDteOptions
import com.weldenor.trading.lot.relayclient.model.FourDteParams
import com.weldenor.trading.lot.relayclient.model.FourtyFiveDteOptions
import com.weldenor.trading.lot.relayclient.model.FourtyFiveDteParams
import com.weldenor.trading.lot.relayclient.model.LongLegParams
import com.weldenor.trading.lot.relayclient.model.MmsOptions
import com.weldenor.trading.lot.relayclient.model.MmsParams
import com.weldenor.trading.lot.relayclient.model.OpeningPutOptions
import com.weldenor.trading.lot.relayclient.model.OpeningPutParams
import com.weldenor.trading.lot.relayclient.model.OpeningStockOptions
import com.weldenor.trading.lot.relayclient.model.OpeningStockParams
import com.weldenor.trading.lot.relayclient.model.PriceIndexParams
import com.weldenor.trading.lot.relayclient.model.ShortLegParams
import com.weldenor.trading.lot.relayclient.model.SpxIronCondorOptions
import com.weldenor.trading.lot.relayclient.model.SpxIronCondorParams
import com.weldenor.trading.lot.relayclient.model.StrategyDescription
import com.weldenor.trading.lot.relayclient.model.StrategyOptions
import com.weldenor.trading.lot.relayclient.model.StrategyParams
import com.weldenor.trading.lot.relayclient.model.ThresholdTriple
import com.weldenor.trading.lot.relayclient.model.ValidationError
import com.weldenor.trading.lot.relayclient.model.Zone
import com.weldenor.trading.lot.relayclient.model.validateEquityGrowthSystem
import com.weldenor.trading.lot.relayclient.model.validateFourDte
import com.weldenor.trading.lot.relayclient.model.validateFourtyFiveDte
import com.weldenor.trading.lot.relayclient.model.validateMms
import com.weldenor.trading.lot.relayclient.model.validateOpeningPut
import com.weldenor.trading.lot.relayclient.model.validateOpeningStock
import com.weldenor.trading.lot.relayclient.model.validateSpxIronCondor
import com.weldenor.trading.lot.relayclient.model.egsFormatScaleFactor
import com.weldenor.trading.lot.relayclient.model.egsScaleFactor

import kotlinx.datetime.LocalTime

/**
 * Bridges relay [StrategyDescription]s to/from the field maps the generic strategy form renders.
 * [defaults] seeds a fresh form, unless the operator's remembered values fail validation, in which
 * case they are blanked — better an empty field than a typed value the form will reject.
 */
object StrategyFormCodec {
    /** Whether these options belong to a unit the form has a codec for; anything else is refused. */
    fun supports(options: StrategyOptions): Boolean = when (options) {
        is MmsOptions,
        is OpeningPutOptions,
        is FourDteOptions,
        is FourtyFiveDteOptions,
        is OpeningStockOptions,
        is EgsOptions,
        is SpxIronCondorOptions,
            -> true
        else -> false
    }

    /**
     * Seed a fresh form, unless the operator's remembered values fail validation, in which case
     * they are blanked — better an empty field than a typed value the form will reject.
     */
    fun defaults(description: StrategyDescription<StrategyParams, StrategyOptions>): Map<String, String>? {
        // A null seed means the options type has no codec here. In that case defaults returns null
        // instead of a map, and parse is never reached for that type.
        val seed = rawDefaults(description) ?: return null
        // The seed is run through parse with no selection, and a Valid result casts to null, which
        // leaves an empty list. Errors can come from the reader or from the unit's validate
        // function. Validation reports "capital", but the EGS form holds a scale factor, so that
        // name is renamed. Names with no seeded field are dropped. For example, errors on
        // "capital" and on a field that is not in the seed blank only "scaleFactor".
        val invalid = (parse(description.options, seed) as? FormParseResult.Invalid)?.errors.orEmpty()
            .map { if (it.field == "capital") "scaleFactor" else it.field }
            .filter { it in seed }
            .toSet()
        // The key set never changes: only failing fields become empty strings, and every other
        // field keeps its seeded text.
        return if (invalid.isEmpty()) seed
        else seed.mapValues { (name, value) -> if (name in invalid) "" else value }
    }

    /** The seed values before validation-blanking. */
    private fun rawDefaults(description: StrategyDescription<StrategyParams, StrategyOptions>): Map<String, String>? {
        val options = description.options
        // Each branch casts description.defaults with as?, so remembered params of a different
        // type count as nothing remembered and every field takes its fallback. The four checklist
        // branches differ only in the type they cast to.
        return when (options) {
            is MmsOptions -> mmsDefaults(description.defaults as? MmsParams, options)
            is OpeningPutOptions -> {
                val defaults = description.defaults as? OpeningPutParams
                checklistDefaults(
                    options,
                    options.accounts,
                    defaults?.accountId,
                    defaults?.quantity,
                    defaults?.transmitToExchange,
                    defaults?.ignorePreconditions,
                    defaults?.waitForWindow,
                )
            }
            is FourDteOptions -> {
                val defaults = description.defaults as? FourDteParams
                checklistDefaults(
                    options,
                    options.accounts,
                    defaults?.accountId,
                    defaults?.quantity,
                    defaults?.transmitToExchange,
                    defaults?.ignorePreconditions,
                    defaults?.waitForWindow,
                )
            }
            is FourtyFiveDteOptions -> {
                val defaults = description.defaults as? FourtyFiveDteParams
                checklistDefaults(
                    options,
                    options.accounts,
                    defaults?.accountId,
                    defaults?.quantity,
                    defaults?.transmitToExchange,
                    defaults?.ignorePreconditions,
                    defaults?.waitForWindow,
                )
            }
            is OpeningStockOptions -> openingStockDefaults(description.defaults as? OpeningStockParams, options)
            is EgsOptions -> egsDefaults(description.defaults as? EgsParams, options)
            is SpxIronCondorOptions -> {
                val defaults = description.defaults as? SpxIronCondorParams
                // Manual release is always seeded as "false" and is never taken from the
                // remembered params; parse also turns it on only while the unit is paused.
                checklistDefaults(
                    options,
                    options.accounts,
                    defaults?.accountId,
                    defaults?.quantity,
                    defaults?.transmitToExchange,
                    defaults?.ignorePreconditions,
                    defaults?.waitForWindow,
                ) + (FormFields.MANUAL_RELEASE to "false")
            }
            else -> null
        }
    }

    /**
     * Turn form input back into typed params. Resolver-backed fields arrive from [selection]
     * rather than the field map.
     */
    fun parse(
        options: StrategyOptions,
        values: Map<String, String>,
        selection: List<String> = emptyList(),
    ): FormParseResult {
        // A fresh reader is built on every call. The when below yields either a pair of params and
        // constraint errors, or null when a required field could not be read, and null returns the
        // reader's errors.
        val reader = FormReader(values)
        // In the checklist units, a flag ticked on the form while its gate on the options is
        // closed becomes false without raising an error, so disallowed behaviour cannot be
        // requested.
        val params = when (options) {
            is MmsOptions -> mms(reader)?.let { it to validateMms(it, options) }
            is OpeningPutOptions -> checklist(reader) { account, quantity ->
                OpeningPutParams(
                    accountId = account,
                    transmitToExchange = reader.flag(FormFields.TRANSMIT_TO_EXCHANGE),
                    quantity = quantity,
                    ignorePreconditions = reader.flag(FormFields.IGNORE_PRECONDITIONS) && options.ignorePreconditionsAllowed,
                    waitForWindow = reader.flag(FormFields.WAIT_FOR_WINDOW) && options.waitForWindowAllowed,
                    // Singular `expectedContract`: only the first pick is used.
                    expectedContract = selection.firstOrNull(),
                )
            }?.let { it to validateOpeningPut(it, options) }
            is FourDteOptions -> checklist(reader) { account, quantity ->
                FourDteParams(
                    accountId = account,
                    transmitToExchange = reader.flag(FormFields.TRANSMIT_TO_EXCHANGE),
                    quantity = quantity,
                    ignorePreconditions = reader.flag(FormFields.IGNORE_PRECONDITIONS) && options.ignorePreconditionsAllowed,
                    waitForWindow = reader.flag(FormFields.WAIT_FOR_WINDOW) && options.waitForWindowAllowed,
                    expectedContract = selection.firstOrNull(),
                )
            }?.let { it to validateFourDte(it, options) }
            is FourtyFiveDteOptions -> checklist(reader) { account, quantity ->
                FourtyFiveDteParams(
                    accountId = account,
                    transmitToExchange = reader.flag(FormFields.TRANSMIT_TO_EXCHANGE),
                    quantity = quantity,
                    ignorePreconditions = reader.flag(FormFields.IGNORE_PRECONDITIONS) && options.ignorePreconditionsAllowed,
                    waitForWindow = reader.flag(FormFields.WAIT_FOR_WINDOW) && options.waitForWindowAllowed,
                    // An empty pick is sent as null.
                    expectedContracts = selection.takeIf(List<String>::isNotEmpty),
                )
            }?.let { it to validateFourtyFiveDte(it, options) }
            is SpxIronCondorOptions -> checklist(reader) { account, quantity ->
                SpxIronCondorParams(
                    accountId = account,
                    transmitToExchange = reader.flag(FormFields.TRANSMIT_TO_EXCHANGE),
                    quantity = quantity,
                    // Manual release only applies while the unit is paused.
                    manualRelease = reader.flag(FormFields.MANUAL_RELEASE) && options.paused,
                    ignorePreconditions = reader.flag(FormFields.IGNORE_PRECONDITIONS) && options.ignorePreconditionsAllowed,
                    waitForWindow = reader.flag(FormFields.WAIT_FOR_WINDOW) && options.waitForWindowAllowed,
                    expectedContracts = selection.takeIf(List<String>::isNotEmpty),
                )
            }?.let { it to validateSpxIronCondor(it, options) }
            is OpeningStockOptions -> openingStock(reader)?.let { it to validateOpeningStock(it, options) }
            is EgsOptions -> egs(reader, options, selection)?.let { it to validateEquityGrowthSystem(it, options) }
            // Any other options are refused.
            else -> return FormParseResult.Invalid(listOf(ValidationError("", UNSUPPORTED.de, messageText = UNSUPPORTED)))
        } ?: return FormParseResult.Invalid(reader.errors)

        // Reaching this line means every field was read; the result is Valid only when the unit's
        // validate function returned no errors.
        val (parsed, constraintErrors) = params
        return if (constraintErrors.isEmpty()) {
            FormParseResult.Valid(parsed)
        } else {
            FormParseResult.Invalid(constraintErrors)
        }
    }

    /** The account [Presets.account] picks from the deployed accounts; empty when there is none. */
    private fun defaultAccount(accounts: List<AccountRef>, preferred: AccountId?): String =
        Presets.account(
            preferred,
            accounts.map { it.id },
        )?.value.orEmpty()

    // ---- MMS ----

    private fun mmsDefaults(defaults: MmsParams?, options: MmsOptions): Map<String, String> = buildMap {
        // The account is resolved against the deployed accounts, and an empty string means none
        // could be picked.
        put(FormFields.ACCOUNT_ID, defaultAccount(options.accounts, defaults?.accountId))
        // Presets.value decides between the remembered quantity and the fallback of 1 under the
        // maxQuantity check, where a null maxQuantity places no cap; a null result leaves the
        // field empty. checklistDefaults, by contrast, seeds the remembered quantity with no limit
        // check.
        put(
            FormFields.QUANTITY,
            Presets.value(defaults?.quantity, 1) { options.maxQuantity == null || it <= options.maxQuantity }
                ?.toString().orEmpty(),
        )
        // With nothing remembered, one signal is seeded.
        put(FormFields.MAX_SIGNALS, (defaults?.maxSignals ?: 1).toString())
        put(FormFields.AUTO_OPEN_LONGS, flag(defaults?.autoOpenLongs))
        put(FormFields.TRANSMIT_TO_EXCHANGE, flag(defaults?.transmitToExchange))
        // The zone fields start blank.
        put(FormFields.ZONE, "")
        put(FormFields.ZONE_START, "")
        put(FormFields.ZONE_END, "")
        // Without remembered times, the window is seeded as 14:00 to 15:00 and written through
        // hhmm.
        put(FormFields.START_TIME, hhmm(defaults?.startTime ?: LocalTime(14, 0)))
        put(FormFields.END_TIME, hhmm(defaults?.endTime ?: LocalTime(15, 0)))
        // Target prices are seeded from the remembered value's text, or from literal strings,
        // rather than through fmt. Each fallback deviation is a quarter of its fallback target:
        // 0.0125 of 0.05 here, and 0.375 of 1.5 for the short legs.
        put("longPut.targetPrice", defaults?.longPut?.targetPrice?.value ?: "0.05")
        put("longPut.maxDeviation", fmt(defaults?.longPut?.maxDeviation ?: 0.0125))
        put("longCall.targetPrice", defaults?.longCall?.targetPrice?.value ?: "0.05")
        put("longCall.maxDeviation", fmt(defaults?.longCall?.maxDeviation ?: 0.0125))
        put("shortPut.targetPrice", defaults?.shortPut?.targetPrice?.value ?: "1.5")
        put("shortPut.maxDeviation", fmt(defaults?.shortPut?.maxDeviation ?: 0.375))
        // A remembered MMS params whose short put has no take-profit seeds an empty field rather
        // than 0.6.
        put("shortPut.takeProfit", takeProfitDefault(defaults, defaults?.shortPut?.takeProfit))
        put("shortPut.stopLoss", fmt(defaults?.shortPut?.stopLoss ?: 0.7))
        put("shortCall.targetPrice", defaults?.shortCall?.targetPrice?.value ?: "1.5")
        put("shortCall.maxDeviation", fmt(defaults?.shortCall?.maxDeviation ?: 0.375))
        put("shortCall.takeProfit", takeProfitDefault(defaults, defaults?.shortCall?.takeProfit))
        put("shortCall.stopLoss", fmt(defaults?.shortCall?.stopLoss ?: 0.7))
        // The price-index fallbacks are a period of 60 and an SMA of 8.
        put("priceIndex.period", (defaults?.priceIndex?.period ?: 60).toString())
        put("priceIndex.sma", (defaults?.priceIndex?.sma ?: 8).toString())
        // The fallback short thresholds mirror the long ones around 100: t1 is 50 for both, and
        // the long t2 of 5 and t3 of 10 pair with the short 95 and 90.
        put("priceIndex.longThresholds.t1", fmt(defaults?.priceIndex?.longThresholds?.t1 ?: 50.0))
        put("priceIndex.longThresholds.t2", fmt(defaults?.priceIndex?.longThresholds?.t2 ?: 5.0))
        put("priceIndex.longThresholds.t3", fmt(defaults?.priceIndex?.longThresholds?.t3 ?: 10.0))
        put("priceIndex.shortThresholds.t1", fmt(defaults?.priceIndex?.shortThresholds?.t1 ?: 50.0))
        put("priceIndex.shortThresholds.t2", fmt(defaults?.priceIndex?.shortThresholds?.t2 ?: 95.0))
        put("priceIndex.shortThresholds.t3", fmt(defaults?.priceIndex?.shortThresholds?.t3 ?: 90.0))
    }

    /**
     * The take-profit seed: 0.6 when nothing is remembered at all. Otherwise the remembered value,
     * where a remembered null stays blank, since an empty take-profit means "no target" and must
     * survive a relaunch.
     */
    private fun takeProfitDefault(defaults: MmsParams?, remembered: Double?): String = when {
        // With no remembered params, both short legs get "0.6". With remembered params, a
        // take-profit of 0.8 gives fmt(0.8) and a null gives "".
        defaults == null -> fmt(0.6)
        else -> remembered?.let(::fmt).orEmpty()
    }

    private fun mms(reader: FormReader): MmsParams? {
        // Every field is read before any null check, so one parse visits every field instead of
        // stopping at the first bad one.
        val accountId = reader.account()
        val longPut = mmsLongLeg(reader, "longPut")
        val longCall = mmsLongLeg(reader, "longCall")
        val shortPut = mmsShortLeg(reader, "shortPut")
        val shortCall = mmsShortLeg(reader, "shortCall")
        val quantity = reader.int(FormFields.QUANTITY)
        val maxSignals = reader.int(FormFields.MAX_SIGNALS)
        val zone = reader.choice(FormFields.ZONE, SELECT_ZONE) { name -> Zone.entries.firstOrNull { it.name == name } }
        val zoneStart = reader.dec(FormFields.ZONE_START)
        val zoneEnd = reader.dec(FormFields.ZONE_END)
        val startTime = reader.time(FormFields.START_TIME)
        val endTime = reader.time(FormFields.END_TIME)
        val period = reader.int("priceIndex.period")
        val sma = reader.int("priceIndex.sma")
        val longThresholds = mmsThresholds(reader, "priceIndex.longThresholds")
        val shortThresholds = mmsThresholds(reader, "priceIndex.shortThresholds")

        // Any unreadable required field yields null, and parse then reports the reader's errors.
        // The flags are read only when building, because reading them cannot fail.
        return if (
            accountId == null || longPut == null || longCall == null || shortPut == null ||
            shortCall == null || quantity == null || maxSignals == null || zone == null ||
            zoneStart == null || zoneEnd == null || startTime == null || endTime == null ||
            period == null || sma == null || longThresholds == null || shortThresholds == null
        ) {
            null
        } else {
            MmsParams(
                accountId = accountId,
                transmitToExchange = reader.flag(FormFields.TRANSMIT_TO_EXCHANGE),
                quantity = quantity,
                autoOpenLongs = reader.flag(FormFields.AUTO_OPEN_LONGS),
                longPut = longPut,
                longCall = longCall,
                shortPut = shortPut,
                shortCall = shortCall,
                zone = zone,
                zoneStart = zoneStart,
                zoneEnd = zoneEnd,
                startTime = startTime,
                endTime = endTime,
                maxSignals = maxSignals,
                priceIndex = PriceIndexParams(
                    period = period,
                    sma = sma,
                    longThresholds = longThresholds,
                    shortThresholds = shortThresholds,
                ),
            )
        }
    }

    // ---- Checklist units ----

    private fun checklistDefaults(
        gates: ChecklistGates,
        accounts: List<AccountRef>,
        accountId: AccountId?,
        quantity: Int?,
        transmitToExchange: Boolean?,
        ignorePreconditions: Boolean?,
        waitForWindow: Boolean?,
    ): Map<String, String> = mapOf(
        FormFields.ACCOUNT_ID to defaultAccount(accounts, accountId),
        FormFields.QUANTITY to (quantity ?: 1).toString(),
        FormFields.TRANSMIT_TO_EXCHANGE to flag(transmitToExchange),
        // Remembered only where the gate allows it.
        FormFields.IGNORE_PRECONDITIONS to flag(ignorePreconditions?.takeIf { gates.ignorePreconditionsAllowed }),
        FormFields.WAIT_FOR_WINDOW to flag(waitForWindow?.takeIf { gates.waitForWindowAllowed }),
    )

    /** Reads the account and quantity shared by checklist units and hands them to [build]. */
    private fun <P : StrategyParams> checklist(reader: FormReader, build: (AccountId, Int) -> P): P? {
        // Account and quantity are both read before the check, so a bad pair reaches the reader
        // for both fields; build runs only when both were read.
        val accountId = reader.account()
        val quantity = reader.int(FormFields.QUANTITY)
        return if (accountId != null && quantity != null) build(accountId, quantity) else null
    }

    // ---- The opening-stock allocation ----

    private fun openingStockDefaults(
        defaults: OpeningStockParams?,
        options: OpeningStockOptions,
    ): Map<String, String> = mapOf(
        FormFields.ACCOUNT_ID to defaultAccount(options.accounts, defaults?.accountId),
        FormFields.TARGET_MARKET_VALUE to (defaults?.targetMarketValue ?: 2500).toString(),
        FormFields.TOP_N to (defaults?.topN ?: 3).toString(),
        FormFields.TRANSMIT_TO_EXCHANGE to flag(defaults?.transmitToExchange),
    )

    private fun openingStock(reader: FormReader): OpeningStockParams? {
        // The target market value and top N fallbacks seeded by openingStockDefaults are 2500 and
        // 3; here both must read as integers.
        val accountId = reader.account()
        val targetMarketValue = reader.int(FormFields.TARGET_MARKET_VALUE)
        val topN = reader.int(FormFields.TOP_N)
        return if (accountId == null || targetMarketValue == null || topN == null) {
            null
        } else {
            OpeningStockParams(
                accountId = accountId,
                transmitToExchange = reader.flag(FormFields.TRANSMIT_TO_EXCHANGE),
                targetMarketValue = targetMarketValue,
                topN = topN,
            )
        }
    }

    // ---- Equity Growth System ----

    private fun egsDefaults(defaults: EgsParams?, options: EgsOptions): Map<String, String> = mapOf(
        FormFields.ACCOUNT_ID to defaultAccount(options.accounts, defaults?.accountId),
        // The form edits a scale factor against [egsScaleBase], not the capital itself.
        FormFields.SCALE_FACTOR to
            Presets.value(defaults?.capital, options.defaultCapital) { capital ->
                options.maxCapital == null || capital <= options.maxCapital
            }?.let { capital ->
                egsFormatScaleFactor(capital.egsScaleFactor(egsScaleBase(options)))
            }.orEmpty(),
        // Falls back to TWS when unset or not selectable.
        FormFields.SOURCE to ((defaults?.source?.takeIf { options.sourceSelectable }) ?: EgsSource.TWS).name,
        FormFields.TRANSMIT_TO_EXCHANGE to (defaults?.transmitToExchange == true).toString(),
    )

    /** The base capital scale factors are measured against; 100000 when the options declare none. */
    fun egsScaleBase(options: EgsOptions): Double =
        options.scaleBaseCapital?.toDouble() ?: EGS_SCALE_BASE_CAPITAL

    private fun egs(reader: FormReader, options: EgsOptions, selection: List<String>): EgsParams? {
        val accountId = reader.account()
        // The scale factor field is converted back to capital against the same egsScaleBase that
        // egsDefaults used, so a seeded factor returns to the same capital. The CAPITAL field name
        // is passed to the reader along with it.
        val capital = reader.scaledCapital(FormFields.SCALE_FACTOR, FormFields.CAPITAL, egsScaleBase(options))
        return if (accountId == null || capital == null) {
            null
        } else {
            EgsParams(
                accountId = accountId,
                capital = capital,
                transmitToExchange = reader.flag(FormFields.TRANSMIT_TO_EXCHANGE),
                // The chosen source is honored only when selectable.
                source = EgsSource.entries.firstOrNull {
                    // Because sourceSelectable is checked inside the predicate, no entry can match
                    // when the source is not selectable. That case falls back to TWS, and so does
                    // an unknown or empty source name.
                    options.sourceSelectable && it.name == reader.raw(FormFields.SOURCE)
                } ?: EgsSource.TWS,
                // The selection is sent as-is, even when empty.
                selectedActionIds = selection,
            )
        }
    }

    /**
     * Both values must read, or the leg is null and the whole MMS parse fails.
     */
    private fun mmsLongLeg(reader: FormReader, prefix: String): LongLegParams? {
        val targetPrice = reader.dec("$prefix.targetPrice")
        val maxDeviation = reader.dbl("$prefix.maxDeviation")
        return if (targetPrice == null || maxDeviation == null) {
            null
        } else {
            LongLegParams(targetPrice, maxDeviation)
        }
    }

    private fun mmsShortLeg(reader: FormReader, prefix: String): ShortLegParams? {
        val targetPrice = reader.dec("$prefix.targetPrice")
        val maxDeviation = reader.dbl("$prefix.maxDeviation")
        // An empty take-profit means "no target", so it parses to null rather than failing the
        // required-field check.
        val takeProfitRaw = reader.raw("$prefix.takeProfit")
        // An empty take-profit is read only with raw, so no number is parsed; a non-empty
        // take-profit that fails to parse stays null and is caught below.
        val takeProfit = if (takeProfitRaw.isEmpty()) null else reader.dbl("$prefix.takeProfit")
        val stopLoss = reader.dbl("$prefix.stopLoss")
        return when {
            // && binds tighter than ||, so take-profit fails only when it is null and its raw text
            // was not empty. For example, "" passes as no target, while "abc" fails the leg.
            targetPrice == null || maxDeviation == null || takeProfit == null && takeProfitRaw.isNotEmpty() || stopLoss == null ->
                null
            else -> ShortLegParams(targetPrice, maxDeviation, takeProfit, stopLoss)
        }
    }

    /**
     * All three thresholds are read before the check, and the triple is built only when t1, t2 and
     * t3 all parse as numbers.
     */
    private fun mmsThresholds(reader: FormReader, prefix: String): ThresholdTriple? {
        val t1 = reader.dbl("$prefix.t1")
        val t2 = reader.dbl("$prefix.t2")
        val t3 = reader.dbl("$prefix.t3")
        return if (t1 == null || t2 == null || t3 == null) null else ThresholdTriple(t1, t2, t3)
    }
}

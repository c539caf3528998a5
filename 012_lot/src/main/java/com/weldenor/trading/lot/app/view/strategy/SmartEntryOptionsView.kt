/*
 * Helpers for the smart-entry options view that turn state into display text and move settings
 * between the view state and a SmartEntryOptionsDefaults record. Text comes from localized keys
 * through strategyString and strategyFormat. Status parts are joined on one line, and preview
 * parts each become a bullet line. applyDefaults and toDefaults are not mirror images: toDefaults
 * also packs accountId, transmit and underlying, but applyDefaults leaves those three state fields
 * unchanged.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotConverter
import javafx.collections.ObservableList
import kotlin.time.Duration

private const val QUADRANT_COLUMNS = "[][][grow]"

/**
 * Joins the status phases with ` • ` in the order given.
 */
internal fun List<StatusPart>.renderStatus(): String = joinToString(" • ") { part ->
    when (part) {
        // Phases with no data map to a fixed localized string, and only OptionsLoaded and Plain
        // carry values. So listOf(NotConnected, Plain("x")) renders as the not-connected text,
        // then " • ", then x, and an empty list gives an empty string.
        StatusPart.NotConnected -> strategyString("smartEntryOptions.status.notConnected")
        StatusPart.LoadingOptionChain -> strategyString("smartEntryOptions.status.loadingChain")
        StatusPart.OptionChainUnavailable ->
            strategyString("smartEntryOptions.status.chainUnavailable")
        is StatusPart.OptionsLoaded ->
            strategyFormat("smartEntryOptions.status.optionsLoaded", part.count)
        StatusPart.PlacingOrder -> strategyString("smartEntryOptions.status.placingOrder")
        is StatusPart.Plain -> part.text
    }
}

/** Explodes a saved-defaults record onto state. */
internal fun SmartEntryOptionsViewState.applyDefaults(
    d: SmartEntryOptionsDefaults,
): SmartEntryOptionsViewState = copy(
    targetPriceLongPut = d.targetPriceLongPut,
    quantityLongPut = d.quantityLongPut,
    targetPriceLongCall = d.targetPriceLongCall,
    quantityLongCall = d.quantityLongCall,
    targetPriceShortPut = d.targetPriceShortPut,
    maxDeviationShortPut = d.maxDeviationShortPut,
    quantityShortPut = d.quantityShortPut,
    tpShortPut = d.tpShortPut,
    slHardShortPut = d.slHardShortPut,
    timeExitShortPut = d.timeExitShortPut,
    targetPriceShortCall = d.targetPriceShortCall,
    maxDeviationShortCall = d.maxDeviationShortCall,
    quantityShortCall = d.quantityShortCall,
    tpShortCall = d.tpShortCall,
    slHardShortCall = d.slHardShortCall,
    timeExitShortCall = d.timeExitShortCall,
)

/** Packs the current config fields into a defaults record. */
internal fun SmartEntryOptionsViewState.toDefaults(): SmartEntryOptionsDefaults =
    SmartEntryOptionsDefaults(
        accountId = accountId,
        transmit = transmit,
        underlying = underlying,
        targetPriceLongPut = targetPriceLongPut,
        quantityLongPut = quantityLongPut,
        targetPriceLongCall = targetPriceLongCall,
        quantityLongCall = quantityLongCall,
        targetPriceShortPut = targetPriceShortPut,
        maxDeviationShortPut = maxDeviationShortPut,
        quantityShortPut = quantityShortPut,
        tpShortPut = tpShortPut,
        slHardShortPut = slHardShortPut,
        timeExitShortPut = timeExitShortPut,
        targetPriceShortCall = targetPriceShortCall,
        maxDeviationShortCall = maxDeviationShortCall,
        quantityShortCall = quantityShortCall,
        tpShortCall = tpShortCall,
        slHardShortCall = slHardShortCall,
        timeExitShortCall = timeExitShortCall,
    )

/** Renders the preview model as bullet lines, one per part. */
internal fun List<SmartEntryOptionsViewState.PreviewPart>.renderPreview(): String =
    joinToString("\n") { part ->
        "• " + when (part) {
            is SmartEntryOptionsViewState.PreviewPart.Entry -> strategyFormat(
                if (part.sell) "smartEntryOptions.preview.entrySell" else "smartEntryOptions.preview.entryBuy",
                part.quantity.toString(),
                part.symbol,
            )
            is SmartEntryOptionsViewState.PreviewPart.TakeProfit -> strategyFormat(
                "smartEntryOptions.preview.takeProfit",
                "%.0f".format(part.percent * 100),
            )
            is SmartEntryOptionsViewState.PreviewPart.StopLoss -> strategyFormat(
                "smartEntryOptions.preview.stopLoss",
                "%.0f".format((1 + part.percent) * 100),
            )
            is SmartEntryOptionsViewState.PreviewPart.TimeExit ->
                strategyFormat("smartEntryOptions.preview.timeExit", part.delay.toString())
            // Every line gets the "• " prefix, and lines are joined by newlines with none at the
            // end. Percentages are scaled by 100 and rounded to whole numbers: TakeProfit 0.5
            // shows 50, while StopLoss adds 1 first, so 0.5 shows 150.
            SmartEntryOptionsViewState.PreviewPart.OcaGroup ->
                strategyString("smartEntryOptions.preview.ocaGroup")
        }
    }

/**
 * Duration ↔ text converter; input is trimmed and parsed with [Duration.parse].
 */
internal val DurationConverter = object : LotConverter<Duration> {
    // Accepts both ISO-8601 text such as PT1H30M and Kotlin's own form such as 1h 30m. Invalid or
    // blank text throws IllegalArgumentException, which reaches the caller.
    override fun fromString(text: String): Duration = Duration.parse(text.trim())
    // Produces Kotlin's default form, for example 1h 30m, which fromString parses back to the same
    // value.
    override fun toString(value: Duration): String = value.toString()
}

/** Adds/removes the `error` style class. */
internal fun ObservableList<String>.toggleError(enabled: Boolean) {
    if (enabled) {
        // The guard keeps repeated calls from adding a second copy.
        if ("error" !in this) add("error")
    } else {
        // This removes only the first occurrence, and the guard above keeps at most one. If the
        // class is absent, nothing changes.
        remove("error")
    }
}

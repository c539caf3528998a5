/*
 * Turns the Smart Entry equities inputs and results into localized text for the UI.
 * computePreviewUi reads the state, stops early on missing or non-positive inputs, runs
 * SmartEntryEquitiesStrategy.calculate and maps its result into a PreviewUi. The render overloads
 * then turn the PreviewUi parts (quantity, note, error, orders) into strings from the strategy
 * bundle. renderCloseAction and showSmartEntryCloseAlert produce the close message and the error
 * dialog for an unprotected position.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.strategy.CloseAction
import com.weldenor.trading.lot.business.strategy.CloseSide
import com.weldenor.trading.lot.business.strategy.SmartEntryCalcResult
import com.weldenor.trading.lot.business.strategy.SmartEntryEquitiesStrategy
import com.weldenor.trading.lot.business.strategy.TradeDirection
import com.weldenor.trading.lot.business.strategy.formatQuantity
import com.weldenor.trading.lot.business.strategy.state.EquityMessage
import javafx.scene.control.Alert
import javafx.stage.Window
import mu.KotlinLogging
import java.util.Locale

private val logger = KotlinLogging.logger {}

// ---- i18n helper: bundle `SmartEntryCloseBundle` --------

private fun closeFormat(key: String, locale: Locale, vararg args: Any): String =
    I18n.format(SmartEntryCloseBundle::class.java, "smartEntryEquities", key, locale, *args)

/**
 * Renders a [CloseAction] into a one-line message.
 * Fragments are taken from `smartEntryEquities.close.*`; joining uses `…close.and`. The language
 * for fragments is taken from [locale]; the first letter is converted with `titlecase(locale)`.
 */
fun renderCloseAction(action: CloseAction, symbol: String, locale: Locale = I18n.locale): String {
    // A zero count gives no fragment, one uses the singular key, and any other count, negative
    // included, is passed as a string argument to the plural key.
    val cancelFragment: String? = when (action.cancelCount) {
        0 -> null
        1 -> closeFormat("smartEntryEquities.close.cancelOne", locale)
        else -> closeFormat("smartEntryEquities.close.cancelMany", locale, action.cancelCount.toString())
    }
    // A null side means no close order is described. Otherwise the quantity goes through
    // formatQuantity and is placed with the symbol into the sell or buy pattern.
    val closeFragment: String? = when (action.side) {
        null -> null
        CloseSide.SELL -> closeFormat("smartEntryEquities.close.sell", locale, formatQuantity(action.quantity), symbol)
        CloseSide.BUY -> closeFormat("smartEntryEquities.close.buy", locale, formatQuantity(action.quantity), symbol)
    }
    // For example, two cancels plus a SELL side are joined through the `and` pattern. A single
    // fragment is used alone, and with neither fragment the result is an empty string.
    val joined = when {
        cancelFragment != null && closeFragment != null ->
            closeFormat("smartEntryEquities.close.and", locale, cancelFragment, closeFragment)
        else -> cancelFragment ?: closeFragment ?: ""
    }
    // Only the first character is title-cased, using the same locale as the fragments. An empty
    // string stays empty.
    return joined.replaceFirstChar { it.titlecase(locale) }
}

/**
 * Alert about an unprotected position. Message body is built through [render]
 * ([EquityMessage.PositionUnprotected]).
 */
fun showSmartEntryCloseAlert(alert: EquityMessage.PositionUnprotected, owner: Window?) {
    // The owner is set only when one is given; with a null owner the dialog has no owner window.
    val dialog = Alert(Alert.AlertType.ERROR).apply {
        owner?.let { initOwner(it) }
        title = strategyString("smartEntryEquities.close.alertTitle")
        headerText = strategyString("smartEntryEquities.close.alertHeader")
        contentText = alert.render()
    }
    // showAndWait blocks the caller until the user closes the styled dialog.
    dialog.applyLotStyle().showAndWait()
}

/**
 * Builds the preview box UI from selected instrument and filled fields.
 * Order: guards (stock/rate/stopLoss/risk) → preview conditions (stop, risk, entry price) →
 * success/domain error.
 */
internal fun SmartEntryEquitiesState.computePreviewUi(): PreviewUi {
    // Every guard returns an empty PreviewUi. An incomplete form therefore shows a blank preview
    // rather than an error.
    val stk = stock ?: return PreviewUi()
    val rate = conversionRate ?: return PreviewUi()
    val stop = stopLoss.convertedValue ?: return PreviewUi()
    val riskSys = risk.convertedValue ?: return PreviewUi()
    val usdRateValue = usdRate
    val maxUsdValue = maxRiskUsd

    // A zero or negative stop or risk also gives a blank preview, before any price lookup.
    if (stop <= XBigNum.ZERO || riskSys <= XBigNum.ZERO) {
        return PreviewUi()
    }

    val entry = entryPrice.convertedValue
    // The typed entry price wins over the market price. If both are null, only the NoMarketPrice
    // note is returned, with no figures.
    val basePrice = entry ?: marketPrice
        ?: return PreviewUi(note = PreviewNote.NoMarketPrice)
    // Without an entry price the market price is used and shown as a note.
    val note = if (entry == null) {
        // The note shows the market price rounded to two decimals in the instrument currency.
        PreviewNote.MarketPriceBase(basePrice.convertToScale(2).toString(), stk.currency)
    } else {
        null
    }

    // The risk is multiplied by the conversion rate before the calculation, and effectiveRisk is
    // divided by the same rate when displayed. For example, riskSys 100 and rate 1.1 give
    // riskAccount 110. A returned effectiveRisk of 108 is then shown as 98.18 in the system
    // currency.
    return when (val calc = SmartEntryEquitiesStrategy.calculate(
        direction = direction,
        entryPrice = basePrice,
        stopPrice = stop,
        riskAccount = rate * riskSys,
    )) {
        is SmartEntryCalcResult.StopOnWrongSide -> PreviewUi(
            note = note,
            error = when (direction) {
                // The calculation result carries no direction, so the message is chosen from the
                // state's direction.
                TradeDirection.LONG -> PreviewError.StopOnWrongSideLong
                TradeDirection.SHORT -> PreviewError.StopOnWrongSideShort
            },
        )
        is SmartEntryCalcResult.RiskTooSmall -> PreviewUi(
            note = note,
            error = PreviewError.RiskTooSmall,
        )
        is SmartEntryCalcResult.Ok -> {
            // riskUsd = effectiveRisk · usdRate.
            val limitViolationLine: PreviewError? = when {
                // With no maximum set there is no limit check. With a maximum but no USD rate, an
                // error naming the instrument currency is shown instead of a comparison.
                maxUsdValue == null -> null
                usdRateValue == null -> PreviewError.RiskLimitNoUsdRate(stk.currency)
                else -> {
                    // For example, effectiveRisk 200 and usdRate 1.08 give riskUsd 216. That value
                    // is checked against maxUsdValue, and a non-null violation becomes
                    // RiskAboveLicenseLimit.
                    val riskUsd = calc.effectiveRisk * usdRateValue
                    SmartEntryEquitiesStrategy.riskLimitViolation(riskUsd, maxUsdValue)?.let {
                        PreviewError.RiskAboveLicenseLimit(it.maxUsd)
                    }
                }
            }
            // A limit error does not hide the figures: quantity, values and orders are still
            // filled next to it. The orders' entryPrice stays null when the market price was the
            // base, which later selects the at-market wording.
            PreviewUi(
                quantity = PreviewQuantity(direction, calc.quantity),
                positionValue = "${calc.positionValue.convertToScale(2)} ${stk.currency}",
                effectiveRisk = "${(calc.effectiveRisk / rate).convertToScale(2)} " +
                    PreConfiguration.state.value.systemCurrency,
                stopDistance = "${calc.stopDistancePercent} %",
                orders = PreviewOrders(
                    symbol = stk.symbol,
                    direction = direction,
                    quantity = calc.quantity,
                    entryPrice = entry?.convertToScale(2)?.toString(),
                    stopPrice = stop.convertToScale(2).toString(),
                    currency = stk.currency,
                ),
                note = note,
                error = limitViolationLine,
            )
        }
    }
}

// ---- localized preview rendering ---------------------------------------------------------

internal fun render(quantity: PreviewQuantity): String = when (quantity.direction) {
    // LONG uses the buy wording and SHORT the sell-short wording, with the raw quantity text.
    TradeDirection.LONG -> strategyFormat("smartEntryEquities.preview.quantityBuy", quantity.quantity.toString())
    TradeDirection.SHORT -> strategyFormat("smartEntryEquities.preview.quantitySellShort", quantity.quantity.toString())
}

internal fun render(note: PreviewNote): String = when (note) {
    PreviewNote.NoMarketPrice -> strategyString("smartEntryEquities.preview.noteNoMarketPrice")
    is PreviewNote.MarketPriceBase -> strategyFormat(
        "smartEntryEquities.preview.noteMarketPrice", note.price, note.currency,
    )
}

internal fun render(error: PreviewError): String = when (error) {
    PreviewError.StopOnWrongSideLong -> strategyString("smartEntryEquities.preview.errorStopLong")
    PreviewError.StopOnWrongSideShort -> strategyString("smartEntryEquities.preview.errorStopShort")
    PreviewError.RiskTooSmall -> strategyString("smartEntryEquities.preview.errorRiskTooSmall")
    is PreviewError.RiskAboveLicenseLimit -> strategyFormat(
        "smartEntryEquities.preview.errorRiskLimit", error.maxUsd,
    )
    is PreviewError.RiskLimitNoUsdRate -> strategyFormat(
        "smartEntryEquities.preview.errorNoUsdRate", error.currency,
    )
}

internal fun render(orders: PreviewOrders): String {
    val q = orders.quantity.toString()
    // There are four cases: LONG or SHORT, each either at a given price or at market. The last two
    // branches are reached only for SHORT.
    val entry = when {
        orders.direction == TradeDirection.LONG && orders.entryPrice != null ->
            strategyFormat("smartEntryEquities.preview.entryBuyAtPrice", q, orders.entryPrice, orders.currency)
        orders.direction == TradeDirection.LONG ->
            strategyFormat("smartEntryEquities.preview.entryBuyAtMarket", q)
        orders.entryPrice != null ->
            strategyFormat("smartEntryEquities.preview.entrySellShortAtPrice", q, orders.entryPrice, orders.currency)
        else ->
            strategyFormat("smartEntryEquities.preview.entrySellShortAtMarket", q)
    }
    // The stop order takes the opposite side to the entry (sell for LONG, buy for SHORT) for the
    // same quantity.
    val stop = when (orders.direction) {
        TradeDirection.LONG ->
            strategyFormat("smartEntryEquities.preview.stopSell", q, orders.stopPrice, orders.currency)
        TradeDirection.SHORT ->
            strategyFormat("smartEntryEquities.preview.stopBuy", q, orders.stopPrice, orders.currency)
    }
    // The result has three lines (instrument, entry, stop) with no trailing newline.
    return buildString {
        append(strategyFormat("smartEntryEquities.preview.instrument", orders.symbol)).append('\n')
        append(entry).append('\n')
        append(stop)
    }
}

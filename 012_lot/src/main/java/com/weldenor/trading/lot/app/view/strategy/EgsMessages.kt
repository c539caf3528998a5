/*
 * Turns strategy-execution messages, per-order statuses and per-row statuses into localized text
 * from the "messages" bundle found through EgsMessagesBundle. Each public renderer is a when
 * expression with no else branch, so adding a case to its type stops compilation here until that
 * case gets a key. A reconciliation summary becomes one line per entry, joined by newlines. Each
 * line reads "symbol: status" via renderEgsOrderStatus; a Rejected entry then appends its reason
 * as is, while a Failed entry appends its reason rendered in the same locale. The locale is passed
 * to every nested lookup, so one call yields text in a single language.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.business.strategy.EgsRowStatus
import com.weldenor.trading.lot.business.strategy.state.EgsMessage
import com.weldenor.trading.lot.business.strategy.state.EgsOrderStatus
import com.weldenor.trading.lot.business.strategy.state.EgsSummaryLine
import java.util.Locale

/**
 * Plain key lookup with no arguments; both helpers use the same anchor class and bundle name, so
 * every key used below must exist in that one bundle.
 */
private fun bundleString(key: String, locale: Locale): String =
    I18n.string(EgsMessagesBundle::class.java, "messages", key, locale)

/**
 * Spreads the arguments into I18n.format; callers turn seconds and order ids into strings first,
 * and each template's placeholders must match the count passed: two for cancelFailed, one for
 * every other caller.
 */
private fun bundleFormat(key: String, locale: Locale, vararg args: Any): String =
    I18n.format(EgsMessagesBundle::class.java, "messages", key, locale, *args)

/** Renders any EGS execution [EgsMessage] to a string in the given [locale] (default [I18n.locale]). */
fun EgsMessage.renderEgs(locale: Locale = I18n.locale): String = when (this) {
    EgsMessage.ExecutingReconciliation -> bundleString("messages.egs.executingReconciliation", locale)
    EgsMessage.AwaitingExchangeResponse -> bundleString("messages.egs.awaitingExchangeResponse", locale)
    EgsMessage.NoActionsExecuted -> bundleString("messages.egs.noActionsExecuted", locale)
    is EgsMessage.ReconciliationSummary ->
        lines.joinToString("\n") { line: EgsSummaryLine ->
            val detail = when (val st = line.status) {
                is EgsOrderStatus.Rejected -> ": ${st.reason}"
                is EgsOrderStatus.Failed -> ": ${st.reason.render(locale)}"
                else -> ""
            }
            "${line.symbol}: ${line.status.renderEgsOrderStatus(locale)}$detail"
        }
    is EgsMessage.ExecutionError -> bundleFormat("messages.egs.executionError", locale, reason ?: bundleString("messages.egs.unknownError", locale))
    is EgsMessage.OpenPriceUnavailable -> bundleFormat("messages.egs.openPriceUnavailable", locale, assetKey)
    is EgsMessage.LimitOrderWithoutLimitPrice -> bundleFormat("messages.egs.limitOrderWithoutLimitPrice", locale, assetKey)
    is EgsMessage.NoExchangeResponse -> bundleFormat("messages.egs.noExchangeResponse", locale, seconds.toString())
    EgsMessage.OrderNotFoundAtBroker -> bundleString("messages.egs.orderNotFoundAtBroker", locale)
    is EgsMessage.CancelFailed -> bundleFormat("messages.egs.cancelFailed", locale, orderId.toString(), cause?.render(locale) ?: bundleString("messages.egs.unknown", locale))
    is EgsMessage.NoResponseWithin -> bundleFormat("messages.egs.noResponseWithin", locale, seconds.toString())
    // Uses the same key as the fallback for an ExecutionError whose reason is null, so both cases
    // show identical text.
    EgsMessage.UnknownError -> bundleString("messages.egs.unknownError", locale)
    is EgsMessage.ScaleLimitExceeded -> bundleFormat("messages.egs.scaleLimitExceeded", locale, maxScale)
}

/** Renders an [EgsOrderStatus] to a string in the given [locale] (default [I18n.locale]). */
fun EgsOrderStatus.renderEgsOrderStatus(locale: Locale = I18n.locale): String = when (this) {
    // Rejected and Failed render only their label here; in this file their reason text is added
    // only by the reconciliation summary.
    EgsOrderStatus.Pending -> bundleString("messages.egs.orderStatus.pending", locale)
    EgsOrderStatus.Working -> bundleString("messages.egs.orderStatus.working", locale)
    EgsOrderStatus.Filled -> bundleString("messages.egs.orderStatus.filled", locale)
    EgsOrderStatus.NotTransmitted -> bundleString("messages.egs.orderStatus.notTransmitted", locale)
    EgsOrderStatus.Cancelled -> bundleString("messages.egs.orderStatus.cancelled", locale)
    is EgsOrderStatus.Rejected -> bundleString("messages.egs.orderStatus.rejected", locale)
    is EgsOrderStatus.Failed -> bundleString("messages.egs.orderStatus.failed", locale)
}

/** Renders an [EgsRowStatus] to a string in the given [locale] (default [I18n.locale]). */
fun EgsRowStatus.renderEgsRowStatus(locale: Locale = I18n.locale): String = when (this) {
    // Key suffixes are the constant names in camel case, e.g. NICHT_GEOEFFNET reads
    // messages.egs.rowStatus.nichtGeoeffnet.
    EgsRowStatus.SYNCHRON -> bundleString("messages.egs.rowStatus.synchron", locale)
    EgsRowStatus.SYNCHRON_PENDING -> bundleString("messages.egs.rowStatus.synchronPending", locale)
    EgsRowStatus.NEU_OEFFNEN -> bundleString("messages.egs.rowStatus.neuOeffnen", locale)
    EgsRowStatus.AUFSTOCKEN -> bundleString("messages.egs.rowStatus.aufstocken", locale)
    EgsRowStatus.SCHLIESSEN -> bundleString("messages.egs.rowStatus.schliessen", locale)
    EgsRowStatus.NICHT_GEOEFFNET -> bundleString("messages.egs.rowStatus.nichtGeoeffnet", locale)
    EgsRowStatus.ZU_VIEL -> bundleString("messages.egs.rowStatus.zuViel", locale)
}

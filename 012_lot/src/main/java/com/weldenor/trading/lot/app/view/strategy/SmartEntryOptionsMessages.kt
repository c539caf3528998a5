/*
 * Turns each SmartEntryOptionsMessage variant into user-facing text for a locale. Variants without
 * data resolve a fixed key through lookupMessage, and variants carrying values pass those values
 * as ordered arguments to formatMessage. Both helpers read the same "messages" bundle, located
 * relative to SmartEntryOptionsMessagesBundle.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.business.strategy.state.SmartEntryOptionsMessage
import java.util.Locale

/**
 * The default locale is evaluated at each call, so it follows I18n.locale at that moment. The when
 * has no else branch, so a new variant fails compilation until it gets a branch here.
 */
fun SmartEntryOptionsMessage.renderSmartEntryOptions(locale: Locale = I18n.locale): String = when (this) {
    SmartEntryOptionsMessage.SpxNotAvailableInFreePlan -> lookupMessage("messages.smartEntryOptions.spxNotAvailableInFreePlan", locale)
    is SmartEntryOptionsMessage.InvalidTakeProfit -> formatMessage("messages.smartEntryOptions.invalidTakeProfit", locale, value.toString())
    is SmartEntryOptionsMessage.InvalidStopLossMarket -> formatMessage("messages.smartEntryOptions.invalidStopLossMarket", locale, value.toString())
    is SmartEntryOptionsMessage.NoCurrentOptionPrice -> formatMessage("messages.smartEntryOptions.noCurrentOptionPrice", locale, symbol)
    is SmartEntryOptionsMessage.PriceDeviationTooLarge -> formatMessage("messages.smartEntryOptions.priceDeviationTooLarge", locale, current.toString(), target.toString(), tolerance.toString())
    SmartEntryOptionsMessage.EntryOrderProcessing -> lookupMessage("messages.smartEntryOptions.entryOrderProcessing", locale)
    SmartEntryOptionsMessage.EntryOrderActive -> lookupMessage("messages.smartEntryOptions.entryOrderActive", locale)
    SmartEntryOptionsMessage.EntryOrderFilled -> lookupMessage("messages.smartEntryOptions.entryOrderFilled", locale)
    SmartEntryOptionsMessage.EntryOrderCancelled -> lookupMessage("messages.smartEntryOptions.entryOrderCancelled", locale)
    SmartEntryOptionsMessage.EntryOrderStateUnknown -> lookupMessage("messages.smartEntryOptions.entryOrderStateUnknown", locale)
    SmartEntryOptionsMessage.OrderTransmittedAdjustLimits -> lookupMessage("messages.smartEntryOptions.orderTransmittedAdjustLimits", locale)
    SmartEntryOptionsMessage.AwaitingExecution -> lookupMessage("messages.smartEntryOptions.awaitingExecution", locale)
}

private fun lookupMessage(key: String, locale: Locale): String {
    return I18n.string(SmartEntryOptionsMessagesBundle::class.java, "messages", key, locale)
}

/**
 * The spread operator passes each element of args to I18n.format as a separate argument rather
 * than as one array.
 */
private fun formatMessage(key: String, locale: Locale, vararg args: Any?): String {
    return I18n.format(SmartEntryOptionsMessagesBundle::class.java, "messages", key, locale, *args)
}

/*
 * Turns earnings and Magic Mahomes strategy messages into localized text. Each render extension
 * picks a resource key for the message case and hands it to one of two private helpers, which read
 * the "messages" bundle located through EarningsMagicMessagesBundle. Cases that carry data go
 * through the format helper with their fields as arguments. The locale defaults to I18n.locale.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.business.strategy.state.EarningsMessage
import com.weldenor.trading.lot.business.strategy.state.MagicMahomesMessage
import java.util.Locale

private fun localizedString(key: String, locale: Locale): String =
    I18n.string(EarningsMagicMessagesBundle::class.java, "messages", key, locale)

/**
 * Arguments are spread into I18n.format in the order given, so every caller's argument order must
 * match the placeholder order of its key.
 */
private fun localizedFormat(key: String, locale: Locale, vararg args: Any?): String =
    I18n.format(EarningsMagicMessagesBundle::class.java, "messages", key, locale, *args)

/**
 * The when is an expression, so every EarningsMessage case needs a branch here to compile.
 * NoExpirationFound lists at most the first five expirations, joined with ", ", so seven available
 * dates show only five.
 */
fun EarningsMessage.renderEarnings(locale: Locale = I18n.locale): String = when (this) {
    is EarningsMessage.ApiError -> localizedFormat(
        when (call) {
            EarningsMessage.ApiCall.EXPIRATIONS -> "messages.earnings.apiErrorExpirations"
            EarningsMessage.ApiCall.OPTION_CHAIN -> "messages.earnings.apiErrorOptionChain"
        },
        locale = locale,
        reason ?: ""
    )
    is EarningsMessage.NoExpirationFound -> localizedFormat(
        "messages.earnings.noExpirationFound",
        locale = locale,
        targetDte.toString(), availableExpirations.take(5).joinToString()
    )
    is EarningsMessage.InvalidStrike -> if (reason != null) {
        // With a reason, the key takes both input and reason; without one, a separate key takes
        // input alone.
        localizedFormat("messages.earnings.invalidStrike", locale = locale, input, reason)
    } else {
        localizedFormat("messages.earnings.invalidStrikeFormat", locale = locale, input)
    }
    is EarningsMessage.InvalidQuantity -> localizedFormat(
        "messages.earnings.invalidQuantity",
        locale = locale,
        input, min.toString(), max.toString()
    )
    // Cases with no data use the plain lookup.
    EarningsMessage.DeterminingNetMid -> localizedString(
        "messages.earnings.determiningNetMid",
        locale = locale
    )
    EarningsMessage.NetMidUnavailable -> localizedString(
        "messages.earnings.netMidUnavailable",
        locale = locale
    )
    is EarningsMessage.PlacingOrderWithLimit -> localizedFormat(
        "messages.earnings.placingOrderWithLimit",
        locale = locale,
        limit
    )
    is EarningsMessage.ExecutionError -> localizedFormat(
        "messages.earnings.executionError",
        locale = locale,
        reason ?: ""
    )
}

/**
 * The cases follow the same pattern as renderEarnings, using only plain lookups.
 */
fun MagicMahomesMessage.renderMagicMahomes(locale: Locale = I18n.locale): String = when (this) {
    MagicMahomesMessage.EntryOrdersNotFilled -> localizedString(
        "messages.magicMahomes.entryOrdersNotFilled",
        locale = locale
    )
    MagicMahomesMessage.EntryOrdersCancelled -> localizedString(
        "messages.magicMahomes.entryOrdersCancelled",
        locale = locale
    )
}

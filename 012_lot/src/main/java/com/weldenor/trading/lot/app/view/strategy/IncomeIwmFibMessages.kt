/*
 * Turns income-trade, IWM and Fibonacci strategy messages into localized display text. Each
 * function switches over its message type and picks a resource key. It then calls I18n.string for
 * fixed text, or I18n.format with every argument already turned into a String. Every call names
 * IncomeIwmFibMessagesBundle's class and the base name "messages" to find the bundle. The locale
 * parameter defaults to I18n.locale, read on each call, and is passed on to order.render so nested
 * order text uses the same locale. Argument order must match the placeholder order: SetupChanged
 * sends the new size and symbol before the previous ones, and NoShortPutInDeltaRange sends
 * deltaFrom before deltaTo.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.business.strategy.state.FibonacciMessage
import com.weldenor.trading.lot.business.strategy.state.IncomeTradeMessage
import com.weldenor.trading.lot.business.strategy.state.IwmMessage

import java.util.Locale

/**
 * Renders the typed strategy messages (see [com.weldenor.trading.lot.business.strategy.state]) to
 * display text, resolving message keys against the [I18n] runtime bundle. The locale defaults to
 * [I18n.locale].
 */

fun IncomeTradeMessage.renderIncomeTrade(
    locale: Locale = I18n.locale
): String =
    when (this) {
        is IncomeTradeMessage.DeterminingContractsAndQuantity ->
            I18n.string(
                IncomeIwmFibMessagesBundle::class.java,
                "messages",
                if (fromCurrentPrices) {
                    "messages.incomeTrade.determiningContractsAndQuantityFromPrices"
                } else {
                    "messages.incomeTrade.determiningContractsAndQuantity"
                },
                locale,
            )
        is IncomeTradeMessage.InvalidPremium ->
            I18n.format(
                IncomeIwmFibMessagesBundle::class.java,
                "messages",
                "messages.incomeTrade.invalidPremium",
                locale,
                premium.toString(),
            )
        is IncomeTradeMessage.NoShortPutInDeltaRange ->
            I18n.format(
                IncomeIwmFibMessagesBundle::class.java,
                "messages",
                "messages.incomeTrade.noShortPutInDeltaRange",
                locale,
                deltaFrom.toString(),
                deltaTo.toString(),
            )
        is IncomeTradeMessage.SetupChanged ->
            I18n.format(
                IncomeIwmFibMessagesBundle::class.java,
                "messages",
                "messages.incomeTrade.setupChanged",
                locale,
                size.toString(),
                symbol,
                previousSize.toString(),
                previousSymbol,
            )
        // CheckFailed is matched by equality rather than a type check and carries no data, so it
        // goes through I18n.string with no format arguments; because this when is an expression
        // with no else branch, the compiler rejects it if any IncomeTradeMessage variant lacks a
        // branch.
        IncomeTradeMessage.CheckFailed ->
            I18n.string(
                IncomeIwmFibMessagesBundle::class.java,
                "messages",
                "messages.incomeTrade.checkFailed",
                locale,
            )
        is IncomeTradeMessage.NoOrderStatus ->
            I18n.format(
                IncomeIwmFibMessagesBundle::class.java,
                "messages",
                "messages.incomeTrade.noOrderStatus",
                locale,
                order.render(locale),
            )
        is IncomeTradeMessage.ReplaceRejected ->
            I18n.format(
                IncomeIwmFibMessagesBundle::class.java,
                "messages",
                "messages.incomeTrade.replaceRejected",
                locale,
                order.render(locale),
                brokerReason ?: "",
            )
        is IncomeTradeMessage.OrderNotTransmitted ->
            I18n.format(
                IncomeIwmFibMessagesBundle::class.java,
                "messages",
                "messages.incomeTrade.orderNotTransmitted",
                locale,
                order.render(locale),
            )
        is IncomeTradeMessage.OrderAlreadyFilled ->
            I18n.format(
                IncomeIwmFibMessagesBundle::class.java,
                "messages",
                "messages.incomeTrade.orderAlreadyFilled",
                locale,
                order.render(locale),
            )
        is IncomeTradeMessage.OrderPartiallyCancelled ->
            I18n.format(
                IncomeIwmFibMessagesBundle::class.java,
                "messages",
                "messages.incomeTrade.orderPartiallyCancelled",
                locale,
                order.render(locale),
            )
        is IncomeTradeMessage.OrderPartiallyFilled ->
            I18n.format(
                IncomeIwmFibMessagesBundle::class.java,
                "messages",
                "messages.incomeTrade.orderPartiallyFilled",
                locale,
                order.render(locale),
            )
    }

/**
 * Renders IWM position-loading progress; the found count is converted with toString before
 * formatting, so the bundle pattern receives it as text rather than as a number.
 */
fun IwmMessage.renderIwm(
    locale: Locale = I18n.locale
): String =
    when (this) {
        // Matched by equality and carries no data, so the plain string is looked up with no
        // arguments.
        IwmMessage.LoadingOpenPositions ->
            I18n.string(
                IncomeIwmFibMessagesBundle::class.java,
                "messages",
                "messages.iwm.loadingOpenPositions",
                locale,
            )
        is IwmMessage.OpenPositionsFound ->
            I18n.format(
                IncomeIwmFibMessagesBundle::class.java,
                "messages",
                "messages.iwm.openPositionsFound",
                locale,
                count.toString(),
            )
    }

/**
 * Both Fibonacci variants carry no data, so each resolves to a fixed string; the expression when
 * with no else still forces a branch for any variant added later.
 */
fun FibonacciMessage.renderFibonacci(
    locale: Locale = I18n.locale
): String =
    when (this) {
        // Fixed text under the unsupportedContractType key, resolved in the given locale.
        FibonacciMessage.UnsupportedContractType ->
            I18n.string(
                IncomeIwmFibMessagesBundle::class.java,
                "messages",
                "messages.fibonacci.unsupportedContractType",
                locale,
            )
        // Fixed text under the noTradeComputed key, with no values interpolated.
        FibonacciMessage.NoTradeComputed ->
            I18n.string(
                IncomeIwmFibMessagesBundle::class.java,
                "messages",
                "messages.fibonacci.noTradeComputed",
                locale,
            )
    }

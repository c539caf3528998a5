/*
 * Turns pre-earnings scan status messages and per-symbol notes into localized text. Each variant
 * maps to a fixed key under messages.preEarnings. Variants without data read a plain string, and
 * variants with data pass their fields as format arguments. Both renderers go through two private
 * helpers that resolve the "messages" bundle against a private anchor class. They use the caller's
 * locale, or I18n.locale by default.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.business.strategy.state.PreEarningsMessage
import com.weldenor.trading.lot.business.strategy.state.PreEarningsNote
import java.util.Locale

/**
 * Used only for the object variants, which carry no fields to substitute.
 */
private fun bundleString(key: String, locale: Locale): String =
    I18n.string(PreEarningsMessagesBundle::class.java, "messages", key, locale)

/**
 * Arguments are positional, so each call site must list its fields in the order of the bundle
 * entry's placeholders. ScreeningLoaded supplies five of them. Counts and dates are converted with
 * toString first, so they reach the formatter as strings rather than numbers.
 */
private fun bundleFormat(key: String, locale: Locale, vararg args: Any?): String =
    I18n.format(PreEarningsMessagesBundle::class.java, "messages", key, locale, *args)

/** Localized pre-earnings status line for any [PreEarningsMessage]. */
fun PreEarningsMessage.renderPreEarnings(locale: Locale = I18n.locale): String = when (this) {
    // The when has no else branch, so adding a PreEarningsMessage variant requires a matching
    // branch and bundle key here.
    PreEarningsMessage.NoLicenseKey ->
        bundleString("messages.preEarnings.noLicenseKey", locale)
    PreEarningsMessage.LoadingScreening ->
        bundleString("messages.preEarnings.loadingScreening", locale)
    is PreEarningsMessage.ScreeningLoaded -> bundleFormat(
        "messages.preEarnings.screeningLoaded", locale,
        computedAt.toString(), candidateCount.toString(), sp500Count.toString(),
        shortExpiryFriday.toString(), longExpiryFriday.toString(),
    )
    is PreEarningsMessage.ScreeningFetchFailed -> bundleFormat(
        "messages.preEarnings.screeningFetchFailed", locale, reason,
    )
    PreEarningsMessage.NoCandidates ->
        bundleString("messages.preEarnings.noCandidates", locale)
    is PreEarningsMessage.CheckingExpirations -> bundleFormat(
        "messages.preEarnings.checkingExpirations", locale, done.toString(), total.toString(),
    )
    is PreEarningsMessage.ExpirationsChecked -> bundleFormat(
        "messages.preEarnings.expirationsChecked", locale, ok.toString(), total.toString(),
    )
    is PreEarningsMessage.ExpiryCheckFailed -> bundleFormat(
        "messages.preEarnings.expiryCheckFailed", locale, reason,
    )
    PreEarningsMessage.NoValidExpiries ->
        bundleString("messages.preEarnings.noValidExpiries", locale)
    is PreEarningsMessage.AnalyzingChains -> bundleFormat(
        "messages.preEarnings.analyzingChains", locale, done.toString(), total.toString(),
    )
    is PreEarningsMessage.ScanComplete -> bundleFormat(
        "messages.preEarnings.scanComplete", locale, tradeable.toString(), total.toString(),
    )
    is PreEarningsMessage.ChainAnalysisFailed -> bundleFormat(
        "messages.preEarnings.chainAnalysisFailed", locale, reason,
    )
}

/** Localized note text for any [PreEarningsNote]. */
fun PreEarningsNote.renderPreEarningsNote(locale: Locale = I18n.locale): String = when (this) {
    // Note keys sit under messages.preEarnings.note, separate from the status-line keys. This when
    // must also cover every PreEarningsNote variant.
    PreEarningsNote.NoSpotPrice ->
        bundleString("messages.preEarnings.note.noSpotPrice", locale)
    is PreEarningsNote.ChainError -> bundleFormat(
        "messages.preEarnings.note.chainError", locale, reason,
    )
    is PreEarningsNote.EmptyChain -> bundleFormat(
        "messages.preEarnings.note.emptyChain", locale, expiry.toString(),
    )
    // The connection, market-data and timeout notes carry no fields and map one-to-one onto fixed
    // note keys.
    PreEarningsNote.NoTwsConnection ->
        bundleString("messages.preEarnings.note.noTwsConnection", locale)
    PreEarningsNote.NoMarketData ->
        bundleString("messages.preEarnings.note.noMarketData", locale)
    PreEarningsNote.BandSearchTimeout ->
        bundleString("messages.preEarnings.note.bandSearchTimeout", locale)
}

/** Anchor class used to resolve the `messages` resource bundle. */
private class PreEarningsMessagesBundle

/*
 * Turns typed Iron Condor status messages and alerts into localized text lines. Each variant of
 * SpxIronCondorMessage or SpxIronCondorAlert maps to one key, or to one key chosen from several,
 * in the "messages" bundle, resolved against SpxIronCondorMessagesBundle. Variants without data go
 * through s, and variants with data go through f with their fields as positional arguments.
 * Signal-filter and volume-filter lines are built as a head plus an optional detail tail joined
 * directly. Several nullable fields are replaced by a dash or an empty string before formatting.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.business.strategy.state.SpxIronCondorAlert
import com.weldenor.trading.lot.business.strategy.state.SpxIronCondorMessage
import java.util.Locale

/**
 * Plain lookup without arguments, used for the variants that carry no data.
 */
private fun s(key: String, locale: Locale): String =
    I18n.string(SpxIronCondorMessagesBundle::class.java, "messages", key, locale)

/**
 * Arguments are positional, so their order at each call site must match the placeholders of that
 * key; swapping two arguments silently swaps them in the rendered text.
 */
private fun f(key: String, locale: Locale, vararg args: Any?): String =
    I18n.format(SpxIronCondorMessagesBundle::class.java, "messages", key, locale, *args)

/** Detail tail of a signal-filter line; the copy key depends on the filter label. */
private fun signalFilterDetail(m: SpxIronCondorMessage.SignalFilter, locale: Locale): String {
    // Without a raw value there is no tail at all, and the filter line ends with its head.
    val raw = m.rawValue ?: return ""
    // Only the exact label "net_rank" selects the net copy, which also takes baseline days; every
    // other label uses the Hhi key with raw value and spot only.
    return if (m.label == "net_rank") {
        f(
            "messages.spxIronCondor.signalFilterDetailNet",
            locale,
            raw,
            m.spot,
            m.baselineDays ?: 0,
        )
    } else {
        f("messages.spxIronCondor.signalFilterDetailHhi", locale, raw, m.spot)
    }
}

/** Renders a typed Iron Condor line in the given locale. */
fun SpxIronCondorMessage.renderSpxIronCondor(
    locale: Locale = I18n.locale,
): String = when (val message = this) {
    // The when is an expression with no else branch, so the compiler checks it covers every
    // variant; a new message variant needs a branch here before the code compiles.
    SpxIronCondorMessage.NotTradingDay -> {
        s("messages.spxIronCondor.notTradingDay", locale)
    }
    SpxIronCondorMessage.EarlyCloseDay -> {
        s("messages.spxIronCondor.earlyCloseDay", locale)
    }
    SpxIronCondorMessage.TradingDayOk -> {
        s("messages.spxIronCondor.tradingDayOk", locale)
    }
    is SpxIronCondorMessage.StrategyPaused -> {
        f("messages.spxIronCondor.strategyPaused", locale, message.drawdown, message.limit)
    }
    is SpxIronCondorMessage.FetchingSignal -> {
        f("messages.spxIronCondor.fetchingSignal", locale, message.source)
    }
    is SpxIronCondorMessage.SignalUnavailable -> {
        // The colon and space are added only when a detail exists; for example, detail "timeout"
        // becomes ": timeout", and null becomes an empty argument.
        val detail = message.detail?.let { ": $it" } ?: ""
        f("messages.spxIronCondor.signalUnavailable", locale, detail)
    }
    SpxIronCondorMessage.NoLicenseKey -> {
        s("messages.spxIronCondor.noLicenseKey", locale)
    }
    is SpxIronCondorMessage.SignalNoCurve -> {
        f("messages.spxIronCondor.signalNoCurve", locale, message.reason)
    }
    is SpxIronCondorMessage.SpotWindowNotClosed -> {
        f("messages.spxIronCondor.spotWindowNotClosed", locale, message.end)
    }
    is SpxIronCondorMessage.SignalFilter -> {
        // Branch order decides conflicts: missing wins over everything, then ok wins over
        // contradiction, so a message with both ok and contradiction set renders as ok; failed is
        // used only when none of the three is set.
        val head = when {
            message.missing -> {
                f(
                    "messages.spxIronCondor.signalFilterMissing",
                    locale,
                    message.label,
                    message.threshold,
                )
            }
            message.ok -> {
                f(
                    "messages.spxIronCondor.signalFilterOk",
                    locale,
                    message.label,
                    message.value,
                    message.threshold,
                )
            }
            message.contradiction -> {
                f(
                    "messages.spxIronCondor.signalFilterContradiction",
                    locale,
                    message.label,
                    message.value,
                    message.threshold,
                )
            }
            else -> {
                f(
                    "messages.spxIronCondor.signalFilterFailed",
                    locale,
                    message.label,
                    message.value,
                    message.threshold,
                )
            }
        }
        // The tail is appended with no separator, so any spacing or punctuation between head and
        // detail has to come from the bundle texts.
        head + signalFilterDetail(message, locale)
    }
    is SpxIronCondorMessage.VolumeFilter -> {
        // Unlike the signal filter, ok and contradiction combine here: both set gives the
        // OkContradiction key, contradiction alone gives FailedContradiction, and neither gives
        // plain failed.
        val key = when {
            message.ok && message.contradiction -> {
                "messages.spxIronCondor.volumeFilterOkContradiction"
            }
            message.ok -> "messages.spxIronCondor.volumeFilterOk"
            message.contradiction -> {
                "messages.spxIronCondor.volumeFilterFailedContradiction"
            }
            else -> "messages.spxIronCondor.volumeFilterFailed"
        }
        // An absent service value is shown as an en dash so the fourth placeholder is always
        // filled.
        val serviceValue = message.serviceValue ?: "–"
        val head = f(
            key,
            locale,
            message.value,
            message.threshold,
            message.baselineDays,
            serviceValue,
        )
        // The detail tail is produced only when volume is present, with mean and std following it;
        // otherwise the line is the head alone.
        val detail = message.volume?.let {
            f("messages.spxIronCondor.volumeFilterDetail", locale, it, message.mean, message.std)
        } ?: ""
        head + detail
    }
    is SpxIronCondorMessage.VolumeDataUnavailable -> {
        f("messages.spxIronCondor.volumeDataUnavailable", locale, message.detail)
    }
    SpxIronCondorMessage.ComputingVolume -> {
        s("messages.spxIronCondor.computingVolume", locale)
    }
    is SpxIronCondorMessage.VolumeWindowNotClosed -> {
        f("messages.spxIronCondor.volumeWindowNotClosed", locale, message.end)
    }
    SpxIronCondorMessage.NoZeroDteChain -> {
        s("messages.spxIronCondor.noZeroDteChain", locale)
    }
    is SpxIronCondorMessage.NoShortStrike -> {
        f(
            "messages.spxIronCondor.noShortStrike",
            locale,
            message.right,
            message.targetDelta,
        )
    }
    is SpxIronCondorMessage.NoWingStrike -> {
        f(
            "messages.spxIronCondor.noWingStrike",
            locale,
            message.right,
            message.shortStrike,
            message.width,
        )
    }
    is SpxIronCondorMessage.ImplausibleStrikes -> {
        f("messages.spxIronCondor.implausibleStrikes", locale, message.detail)
    }
    is SpxIronCondorMessage.ImplausibleCredit -> {
        f(
            "messages.spxIronCondor.implausibleCredit",
            locale,
            message.credit,
            message.min,
            message.max,
        )
    }
    SpxIronCondorMessage.NoComboQuote -> {
        s("messages.spxIronCondor.noComboQuote", locale)
    }
    is SpxIronCondorMessage.EntryTooLate -> {
        f("messages.spxIronCondor.entryTooLate", locale, message.deadline)
    }
    is SpxIronCondorMessage.ChasingEntry -> {
        f(
            "messages.spxIronCondor.chasingEntry",
            locale,
            message.limitCredit,
            message.mid,
            message.attempt,
        )
    }
    is SpxIronCondorMessage.EntryNotFilled -> {
        f("messages.spxIronCondor.entryNotFilled", locale, message.deadline)
    }
    is SpxIronCondorMessage.EntryFilled -> {
        f("messages.spxIronCondor.entryFilled", locale, message.credit, message.stopLevel)
    }
    SpxIronCondorMessage.StagedWithoutMonitoring -> {
        s("messages.spxIronCondor.stagedWithoutMonitoring", locale)
    }
    is SpxIronCondorMessage.Monitoring -> {
        // Missing close cost or max adverse is replaced by a dash, while credit, stop level and
        // until are passed as they are.
        val closeCost = message.closeCost ?: "–"
        val maxAdverse = message.maxAdverse ?: "–"
        f(
            "messages.spxIronCondor.monitoring",
            locale,
            message.credit,
            message.stopLevel,
            closeCost,
            maxAdverse,
            message.until,
        )
    }
    is SpxIronCondorMessage.ResumedFromJournal -> {
        f("messages.spxIronCondor.resumedFromJournal", locale, message.credit, message.stopLevel)
    }
    SpxIronCondorMessage.FeedReconnecting -> {
        s("messages.spxIronCondor.feedReconnecting", locale)
    }
    is SpxIronCondorMessage.PositionClosed -> {
        f(
            "messages.spxIronCondor.positionClosed",
            locale,
            message.exitCost,
            message.pnlPerContract,
            message.reason,
        )
    }
    is SpxIronCondorMessage.Expired -> {
        // Both spot and per-contract result fall back to a dash when absent.
        val spot = message.spot ?: "–"
        val pnlPerContract = message.pnlPerContract ?: "–"
        f("messages.spxIronCondor.expired", locale, spot, pnlPerContract)
    }
    is SpxIronCondorMessage.JournalWritten -> {
        f("messages.spxIronCondor.journalWritten", locale, message.path)
    }
    is SpxIronCondorMessage.JournalWriteFailed -> {
        // A null detail becomes an empty argument here, with no leading colon added, unlike the
        // signal-unavailable branch.
        val detail = message.detail ?: ""
        f("messages.spxIronCondor.journalWriteFailed", locale, detail)
    }
    is SpxIronCondorMessage.WaitingUntil -> {
        f("messages.spxIronCondor.waitingUntil", locale, message.time)
    }
}

/** Renders a typed alert in the given locale. */
fun SpxIronCondorAlert.renderSpxIronCondorAlert(
    locale: Locale = I18n.locale,
): String = when (val alert = this) {
    is SpxIronCondorAlert.StopHit -> {
        // Close cost comes before stop level in the argument list, matching the placeholder order
        // of the stopHit key.
        f("messages.spxIronCondor.alert.stopHit", locale, alert.closeCost, alert.stopLevel)
    }
    // This alert carries no data, so it uses the plain lookup; this when is also exhaustive, so a
    // new alert variant needs a branch.
    SpxIronCondorAlert.MonitoringLost -> {
        s("messages.spxIronCondor.alert.monitoringLost", locale)
    }
}

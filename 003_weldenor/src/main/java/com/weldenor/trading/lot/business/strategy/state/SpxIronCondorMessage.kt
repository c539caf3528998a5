package com.weldenor.trading.lot.business.strategy.state

/**
 * Structured status output emitted by the SPX iron-condor strategy.
 *
 * Data-only: every variant carries strings that are already formatted,
 * and a renderer turns them into display text.
 */
sealed interface SpxIronCondorMessage : StrategyMessage {

    // --- Pre-open gate / day routing ---

    data object NotTradingDay : SpxIronCondorMessage

    /**
     * Has no fields; the renderer supplies all of the wording.
     */
    data object EarlyCloseDay : SpxIronCondorMessage

    /**
     * Has no fields, so it only marks that the day check passed.
     */
    data object TradingDayOk : SpxIronCondorMessage

    // --- Drawdown guard ---

    data class StrategyPaused(
        val drawdown: String,
        val limit: String,
    ) : SpxIronCondorMessage

    // --- Signal filters ---

    /** The signal is being fetched from [source]. */
    data class FetchingSignal(val source: String) : SpxIronCondorMessage

    /**
     * Sent when the signal cannot be fetched; the detail is optional.
     */
    data class SignalUnavailable(val detail: String?) : SpxIronCondorMessage

    /**
     * Has no fields, so the renderer supplies all of the wording.
     */
    data object NoLicenseKey : SpxIronCondorMessage

    /**
     * The signal came back without a curve, and the reason is shown as given.
     */
    data class SignalNoCurve(val reason: String) : SpxIronCondorMessage

    /** The spot window is not fully closed yet; [end] is already rendered. */
    data class SpotWindowNotClosed(val end: String) : SpxIronCondorMessage

    /**
     * A signal filter check. Fields left `null`/defaulted carry no meaning
     * for a given row.
     */
    data class SignalFilter(
        val label: String,
        val value: String?,
        val threshold: String,
        val ok: Boolean,
        val missing: Boolean = false,
        val contradiction: Boolean = false,
        /** Bare numeric value. */
        val rawValue: String? = null,
        /** Live SPX spot. */
        val spot: String? = null,
        val baselineDays: Int? = null,
    ) : SpxIronCondorMessage

    /**
     * The volume-spike filter row.
     *
     *  - [value]/[ok] carry the conclusion; [threshold] is the spike threshold.
     *  - [serviceValue]/[contradiction] carry the service's input, which may
     *    disagree with the conclusion.
     *  - [volume]/[mean]/[std] are raw inputs shown as informational lines.
     */
    data class VolumeFilter(
        val value: String,
        val threshold: String,
        val ok: Boolean,
        val baselineDays: Int,
        /** Service latest-bar value (input; not used for the conclusion). */
        val serviceValue: String? = null,
        val contradiction: Boolean = false,
        /** Raw volume input. */
        val volume: String? = null,
        /** Raw forecast mean. */
        val mean: String? = null,
        /** Raw forecast standard deviation. */
        val std: String? = null,
    ) : SpxIronCondorMessage

    /** Volume stats unavailable, with a formatted [detail]. */
    data class VolumeDataUnavailable(val detail: String) : SpxIronCondorMessage

    /** The volume figures are being computed. */
    data object ComputingVolume : SpxIronCondorMessage

    /**
     * The volume window is not fully closed yet, like [SpotWindowNotClosed];
     * [end] is already rendered.
     */
    data class VolumeWindowNotClosed(val end: String) : SpxIronCondorMessage

    // --- Strike / quote selection ---

    data object NoZeroDteChain : SpxIronCondorMessage

    /**
     * Fields are preformatted strings, so a renderer cannot compare or recompute the delta; any
     * formatting belongs to the emitter.
     */
    data class NoShortStrike(val right: String, val targetDelta: String) : SpxIronCondorMessage

    /**
     * Sent when no wing can be found for the given short strike and width; all three values arrive
     * as display text.
     */
    data class NoWingStrike(
        val right: String,
        val shortStrike: String,
        val width: String,
    ) : SpxIronCondorMessage

    /**
     * The detail is passed through as formatted text and is never parsed.
     */
    data class ImplausibleStrikes(val detail: String) : SpxIronCondorMessage

    /**
     * Carries the credit next to its accepted bounds as text, so the renderer can show all three
     * without knowing the numbers behind them.
     */
    data class ImplausibleCredit(val credit: String, val min: String, val max: String) :
        SpxIronCondorMessage

    /**
     * Has no fields, so this row carries no detail at all.
     */
    data object NoComboQuote : SpxIronCondorMessage

    // --- Entry ---

    data class EntryTooLate(val deadline: String) : SpxIronCondorMessage

    /**
     * The attempt count is the only raw number here; the credits arrive already formatted by the
     * emitter.
     */
    data class ChasingEntry(
        val limitCredit: String,
        val mid: String,
        val attempt: Int,
    ) : SpxIronCondorMessage

    /**
     * The deadline is already rendered, like the one in EntryTooLate.
     */
    data class EntryNotFilled(val deadline: String) : SpxIronCondorMessage

    /**
     * The stop level is sent as already-rendered text next to the fill credit.
     */
    data class EntryFilled(val credit: String, val stopLevel: String) : SpxIronCondorMessage

    /** The position was staged but will not be monitored. */
    data object StagedWithoutMonitoring : SpxIronCondorMessage

    // --- Monitoring ---

    data class Monitoring(
        val credit: String,
        val stopLevel: String,
        val closeCost: String?,
        val maxAdverse: String?,
        val until: String,
    ) : SpxIronCondorMessage

    /** The open position was resumed from the journal. */
    data class ResumedFromJournal(
        val credit: String,
        val stopLevel: String,
    ) : SpxIronCondorMessage

    // --- Feed ---

    data object FeedReconnecting : SpxIronCondorMessage

    // --- Position close ---

    data class PositionClosed(
        val exitCost: String,
        val pnlPerContract: String,
        val reason: String,
    ) : SpxIronCondorMessage

    /**
     * Both fields are nullable, so an expiry can be reported with no spot and no P&L; a renderer
     * must not assume either is present.
     */
    data class Expired(val spot: String?, val pnlPerContract: String?) : SpxIronCondorMessage

    // --- Journal ---

    data class JournalWritten(val path: String) : SpxIronCondorMessage

    /**
     * A null detail is allowed here and in SignalUnavailable, so a renderer has to show these rows
     * without any detail text.
     */
    data class JournalWriteFailed(val detail: String?) : SpxIronCondorMessage

    // --- Waiting ---

    /** Waiting until [time], already rendered. */
    data class WaitingUntil(val time: String) : SpxIronCondorMessage
}

package com.weldenor.trading.lot.app.view.daytrading

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToInt

/** HRV math helpers. */
object HrvCalculation {

    /** GOOD ≤ 5 % dirty, OK ≤ 15 %, BAD beyond (or when total samples < 10). */
    fun quality(kept: Int, dropped: Int): HrvSignalQuality {
        // Example: 9 kept and 1 dropped gives 10% dirty, so OK; 9 kept alone is under 10 samples,
        // so BAD.
        val total = kept + dropped
        if (total < 10) return HrvSignalQuality.BAD
        val dirtyFraction = dropped.toDouble() / total

        return if (dirtyFraction <= 0.05) {
            HrvSignalQuality.GOOD
        } else if (dirtyFraction <= 0.15) {
            HrvSignalQuality.OK
        } else {
            HrvSignalQuality.BAD
        }
    }

    /**
     * hrvScore = clamp(round(ln(rmssd) / 6.5 * 100), 1..100).
     * e^6.5 ≈ 665 — so RMSSD ≈ 665 ms tops out at 100.
     */
    fun score(rmssdMillis: Double?): Int? {
        val value = rmssdMillis
        if (value == null || !value.isFinite() || value <= 0.0) return null
        // Example: RMSSD 40 ms gives ln 3.69, so 56.8, rounded to 57; anything up to about 1 ms
        // clamps to 1.
        val raw = (ln(value) / 6.5 * 100.0).roundToInt()

        return raw.coerceIn(1, 100)
    }

    /**
     * Stateful per-sample RR sanitiser. Rejects physiologically impossible or
     * isolated artifacts:
     * - RR must be in [300, 2000] ms (HR 30–200 bpm)
     * - change must be ≤ 25 % of the reference: the median of the recent accepted
     *   values (rolling size-7 window) once at least 3 are present, else the last one
     */
    class Filter {
        private val recent = ArrayDeque<Double>()

        fun clear() = recent.clear()

        /** Call for every sample in order. Returns true only when the RR should be kept. */
        fun accept(rrMillis: Double): Boolean {
            if (!rrMillis.isFinite() || rrMillis < 300 || rrMillis > 2_000) return false
            // The median is taken from a sorted copy, so the deque keeps arrival order for
            // evicting the oldest; with an even count (4 or 6) the upper middle value is used.
            val reference = if (recent.size >= 3) recent.sorted()[recent.size / 2] else recent.lastOrNull()

            // A rejected sample is never added, so a lasting jump in rate is refused until clear()
            // is called.
            if (reference != null && abs(rrMillis - reference) / reference > 0.25) return false
            recent.addLast(rrMillis)

            if (recent.size > 7) recent.removeFirst()

            return true
        }
    }
}

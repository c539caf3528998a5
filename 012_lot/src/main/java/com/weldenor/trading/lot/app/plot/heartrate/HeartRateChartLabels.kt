package com.weldenor.trading.lot.app.plot.heartrate

/**
 * Section captions and empty-state texts of the heart-rate and HRV panels, passed in by the
 * caller instead of being hardcoded in the renderer. Defaults are the English texts.
 */
data class HeartRateChartLabels(
    val heartRate: String = "Heart rate · bpm",
    val hrv: String = "HRV · RMSSD (30 s) · ms",
    val emptyHeartRate: String = "No heart-rate measurements in this time range",
    val emptyHrv: String = "HRV needs consecutive RR intervals",
)

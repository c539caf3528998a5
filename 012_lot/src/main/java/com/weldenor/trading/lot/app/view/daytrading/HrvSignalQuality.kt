package com.weldenor.trading.lot.app.view.daytrading

/** Signal quality of the RR data, with its localization key. */
enum class HrvSignalQuality(val labelKey: String) {
    /**
     * Declaration order runs from best to worst quality.
     */
    GOOD("dayTrading.quality.good"),
    OK("dayTrading.quality.ok"),
    BAD("dayTrading.quality.bad"),
}

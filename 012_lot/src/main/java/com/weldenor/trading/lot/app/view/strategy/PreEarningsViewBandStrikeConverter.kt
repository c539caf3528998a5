/*
 * Turns a BandStrike into display text: the formatted strike, then bid and ask when both are
 * present, otherwise the mid price, with every price rounded to two decimals.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.BandStrike
import javafx.util.StringConverter

internal class PreEarningsViewBandStrikeConverter : StringConverter<BandStrike>() {
    override fun toString(item: BandStrike?): String = when {
        item == null -> ""
        // For example, bid 1.2 and ask 1.35 give the strike text followed by "  (1.20 / 1.35)".
        item.bid != null && item.ask != null ->
            "${"%.2f".format(item.bid)} / ${"%.2f".format(item.ask)}"
            .let { quote -> "${PreEarningsView.formatStrike(item.strike)}  ($quote)" }
        else -> "${PreEarningsView.formatStrike(item.strike)}  (mid ${"%.2f".format(item.price)})"
    }

    /**
     * Conversion is one way only, and any input text gives null.
     */
    override fun fromString(string: String?): BandStrike? = null
}

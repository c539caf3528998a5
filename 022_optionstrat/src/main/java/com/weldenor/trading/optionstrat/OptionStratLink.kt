package com.weldenor.trading.optionstrat

import com.weldenor.trading.optionstrat.http.OptionStratHttpClient
import com.weldenor.trading.optionstrat.http.SharedStrategyParser
import com.weldenor.trading.optionstrat.url.OptionStratUrlParser
import com.weldenor.trading.optionstrat.url.OsLeg

/**
 * Returns the open legs behind the given OptionStrat URL, either parsed directly from a
 * `/build/` link or fetched as a shared strategy.
 */
suspend fun openLegsFromLink(link: String): List<OsLeg> =
    if (link.contains("/build/")) {
        // A link containing /build/ carries its legs in the URL itself, so no network request is
        // made.
        OptionStratUrlParser.parse(link).legs
    } else {
        // The client is closed by use even when the fetch or the cast throws.
        OptionStratHttpClient().use {
            (it.getSharedStrategy(link) as SharedStrategyParser.GeteilteStrategie).offeneLegs
        }
    }

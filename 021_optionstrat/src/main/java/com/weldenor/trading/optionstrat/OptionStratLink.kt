/*
 * Turns an OptionStrat link into legs: build links are parsed locally, other links are fetched
 * over HTTP.
 */
package com.weldenor.trading.optionstrat

import com.weldenor.trading.optionstrat.http.OptionStratHttpClient
import com.weldenor.trading.optionstrat.url.OptionStratUrlParser
import com.weldenor.trading.optionstrat.url.OsLeg

suspend fun openLegsFromLink(link: String): List<OsLeg> =
    if ("/build/" in link) {
        OptionStratUrlParser.parse(link).legs
    } else {
        // Cloud-Link: geteilte Strategie über den HTTP-Client laden
        OptionStratHttpClient().use { it.getSharedStrategy(link).offeneLegs }
    }

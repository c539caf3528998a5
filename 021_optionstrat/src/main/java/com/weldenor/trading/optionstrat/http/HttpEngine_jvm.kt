package com.weldenor.trading.optionstrat.http

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO

/**
 * JVM platformHttpEngine, backed by Ktor's CIO engine. With debugging false, the
 * default trust settings apply.
 */
fun platformHttpEngine(): HttpClientEngine = CIO.create {
    // nur zur Fehlersuche: alle Zertifikate akzeptieren
    val debugging = false
    if (debugging) {
        https { trustManager = AllCertsTrustManager() }
    }
}

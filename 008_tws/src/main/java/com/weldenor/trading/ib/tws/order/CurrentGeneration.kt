package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.ib.tws.api.TwsConnection

/**
 * Liefert die Generation dieser Verbindung.
 */
internal suspend fun TwsConnection.currentGeneration(): Int = generation

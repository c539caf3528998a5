package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.StateFlow

/** Faellt die Lizenz weg, greift automatisch das Fallback auf TWS zurueck. */
class LicenseWatcher(
    private val abgleichLicensed: StateFlow<Boolean>,
    private val view: TitanView,
) {
    /**
     * Only a lost license forces TWS; regaining it never switches the source back.
     */
    suspend fun watch() {
        abgleichLicensed.collect { licensed ->
            if (!licensed) view.ctrl.source = TitanSource.TWS
        }
    }
}

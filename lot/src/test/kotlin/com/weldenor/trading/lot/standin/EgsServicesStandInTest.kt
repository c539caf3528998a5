package com.weldenor.trading.lot.standin

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.lot.app.view.strategy.egsBaseCapital
import com.weldenor.trading.lot.business.strategy.EgsAction
import com.weldenor.trading.lot.business.strategy.EgsSizing
import com.weldenor.trading.lot.business.strategy.EgsTwsPosition
import com.weldenor.trading.lot.business.strategy.hasSignalPercentages
import com.weldenor.trading.lot.business.strategy.mergeFolios
import com.weldenor.trading.lot.business.strategy.musterdepot
import com.weldenor.trading.lot.business.strategy.reconcile
import com.weldenor.trading.lot.egs.FolioButlerClient
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDateTime
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** EGS's order computation (as EgsController.computeOrders does it) over the folios of the services stand-in. */
class EgsServicesStandInTest {
    /**
     * Started per test instance and stopped after each test. The system properties point the
     * program at it.
     */
    private val standIn = startServicesStandIn()

    @AfterTest
    fun stop() = stopServicesStandIn(standIn)

    @Test
    fun `EGS computes the sale of folios txt's order from the held model position`() = runBlocking {
        // The key the licence server refused: the stand-in does not look at it.
        val folio = mergeFolios(FolioButlerClient("TEST-KEY-REFUSED", standIn.urls.getValue("FOLIOBUTLER_URL")).use { it.getFolios().data })
        // The folio gives percentages, so sizing below works by percentage of capital.
        assertTrue(folio.hasSignalPercentages())
        // scale factor 1 on the base capital; the account holds the model positions
        val sizing = EgsSizing(folio.hasSignalPercentages(), 1.0 * egsBaseCapital.toDouble())
        // Zero positions are dropped. What remains is held exactly as the model says.
        val held = musterdepot(folio, sizing.usePercentage, sizing.capital).filter { it.position != XBigNum.ZERO }
            .map { EgsTwsPosition(it.symbol, it.assetKey, it.position) }

        // Monday 11:00 New York, regular trading hours
        val row = reconcile("DU0000001", held, emptyList(), folio, sizing, LocalDateTime(2026, 12, 14, 11, 0)).single { it.symbol == "AAPL" }

        // "order AAPL -10" on the folio's 40 AAPL: a quarter of the model position is sold (rounded to shares)
        val sale = -row.ap.toDouble() / 4
        // A tolerance of 1 allows the rounding to whole shares. With 40 in the model the sale is
        // -10.
        assertEquals(sale, row.ao.toDouble(), 1.0)
        // The sale must also be the single proposed action, an Open of the same size.
        assertEquals(sale, assertIs<EgsAction.Open>(row.actions.single()).size.toDouble(), 1.0)
    }
}

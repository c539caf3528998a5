package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.lot.app.relay.IncomeTradeDefaults
import com.weldenor.trading.lot.app.relay.IncomeTradeDefaultsStore
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The income trade screen's premium saver on a fresh database: a premium changed after an order
 * stored its account and transmit flag keeps them.
 */
class IncomeTradeDefaultsSaverTest {

    @BeforeTest
    fun connect() = TestDatabases.connectLot()

    @AfterTest
    fun disconnect() = TestDatabases.disconnectLot()

    @Test
    fun `a premium change keeps the account and transmit flag an order stored`() = runBlocking {
        // The controller's coroutines run under this job. Cancelling it in finally stops them even
        // when an assertion fails, so they do not outlive the test or the database disconnect.
        val job = Job()
        try {
            val controller = IncomeTradeController(job)
            // the saver follows the premium once it is subscribed
            withTimeout(10.seconds) { while (controller.state.subscriptionCount.value == 0) delay(20) }

            // as placeOrder stores them
            IncomeTradeDefaultsStore.store(IncomeTradeDefaults(accountId = "DU1234567", transmitToExchange = true, praemie = 1500.0))
            controller.setPraemie(900.0)

            // The saver writes asynchronously, so this polls until the stored premium turns 900
            // instead of reading once. The timeout fails the test if the saver never writes.
            withTimeout(10.seconds) { while (IncomeTradeDefaultsStore.load()?.praemie != 900.0) delay(20) }
            // The whole record is compared, so a lost account or transmit flag fails here.
            assertEquals(IncomeTradeDefaults("DU1234567", true, 900.0), IncomeTradeDefaultsStore.load())
        } finally {
            job.cancel()
        }
    }
}

/*
 * Starts a TwsStandIn on a free port with prices for AAPL and SPX, and connects a TwsSession to
 * it. It opens the contract search dialog through searchUnderlying on a new stage, types AAPL and
 * fires the field's ActionEvent as Enter would. It then asserts that a TableView owns the focus
 * and that the tables have rows. The dialog is closed before the session and the TwsStandIn close
 * through use.
 */
package com.weldenor.trading.lot.app.view.common

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.ib.tws.server.standin.StandInState
import com.weldenor.trading.ib.tws.server.standin.TwsStandIn
import com.weldenor.trading.ib.tws.session.TwsSession
import com.weldenor.trading.lot.app.view.FxTestSupport.onFx
import com.weldenor.trading.lot.app.view.FxTestSupport.waitFor
import com.weldenor.trading.lot.app.view.common.SearchContractDialog.Companion.searchUnderlying
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.TableView
import javafx.scene.control.TextField
import javafx.stage.Stage
import javafx.stage.Window
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The contract search dialog as the screens open it, searching the TWS stand-in through the session's
 * catalog: Enter lists the hits and moves the focus to the results.
 */
class SearchContractDialogStandInTest {

    /**
     * Depth-first list of every descendant below the receiver.
     */
    private fun Parent.all(): List<Node> = childrenUnmodifiable.flatMap { listOf(it) + ((it as? Parent)?.all() ?: emptyList()) }

    @Test
    fun `Enter lists the hits and moves the focus to the results table`() {
        // Port 0 lets the OS choose a free port, which is released at once for TwsStandIn to bind.
        val port = ServerSocket(0).use { it.localPort }
        val book = StandInState(account = "DU1234567").apply {
            setPrice("AAPL", XBigNum(190))
            setPrice("SPX", XBigNum(6000), "IND") // its ES future answers the session's broker-link probe
        }
        TwsStandIn(book, port).start().use {
            TwsSession("127.0.0.1", port, clientId = 15, catalogFactory = ::TwsContractManager).use { session ->
                runBlocking { withTimeout(60.seconds) { session.connect() } }
                // assertNotNull returns the catalog as non-null, or fails if connect left the
                // session without one.
                val catalog = assertNotNull(session.catalog)
                // runLater makes onFx return at once, whatever searchUnderlying does on the FX
                // thread; the test then finds the window by polling.
                onFx { Platform.runLater { Stage().searchUnderlying(Stock::class, includeIndex = false, includeFuture = false, catalog = catalog) } }
                assertTrue(waitFor { Window.getWindows().any { it.scene?.root is SearchContractDialog<*> } })
                val scene = onFx { Window.getWindows().single { it.scene?.root is SearchContractDialog<*> }.scene }
                // An ActionEvent on the text field is what pressing Enter delivers to it.
                onFx { scene.root.all().filterIsInstance<TextField>().first().apply { text = "AAPL" }.fireEvent(ActionEvent()) }

                // The failure message shows the node that holds the focus instead.
                assertTrue(waitFor { scene.focusOwner is TableView<*> }, "focus on the results, not ${onFx { scene.focusOwner }}")
                assertTrue(onFx { scene.root.all().filterIsInstance<TableView<*>>().all { it.items.isNotEmpty() } }, "AAPL listed")
                // Closed here, inside both use blocks, before the session and TwsStandIn shut
                // down.
                onFx { (scene.window as Stage).close() }
            }
        }
    }
}

/*
 * Checks the EGS screen in three layers: EgsView built and disposed on the FX thread, the
 * conversion of its scale-factor field, and EgsController together with the toOrderItems mapping.
 * Two recursive helpers walk the scene graph through childrenUnmodifiable to collect LotTextField
 * and Label nodes, since the tests reach controls by type and not by id. The status-line test
 * clears the licence key in the temporary app home and polls until the load error text appears.
 * The last test needs no view: it sets the scale factor on the controller, checks
 * EgsStrategy.scaleLimitViolation on both sides of the limit and maps one reconciled row with two
 * actions to order items.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.app.javafx.component.LotTextField
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.app.view.FxTestSupport.onFx
import com.weldenor.trading.lot.app.view.FxTestSupport.waitFor
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.strategy.EgsAction
import com.weldenor.trading.lot.business.strategy.EgsOrderType
import com.weldenor.trading.lot.business.strategy.EgsRow
import com.weldenor.trading.lot.business.strategy.EgsRowStatus
import com.weldenor.trading.lot.business.strategy.EgsStrategy
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Label
import kotlinx.coroutines.Job
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** EGS (menu TITAN > EGS): screen, scale-factor input and the order plan built from reconciled rows. */
class EgsScreenTest {

    /**
     * Depth first: the node itself when it is a LotTextField, then the same search over each
     * child; a node that is not a Parent adds nothing further.
     */
    private fun Node.lotTextFields(): List<LotTextField<*>> =
        (if (this is LotTextField<*>) listOf(this) else emptyList()) +
            ((this as? Parent)?.childrenUnmodifiable?.flatMap { it.lotTextFields() } ?: emptyList())

    @Test
    fun `the screen opens`() {
        val children = onFx {
            val view = EgsView()
            try {
                // Only the child count leaves the FX thread, and dispose in finally releases the
                // view even when the read fails.
                view.children.size
            } finally {
                view.dispose()
            }
        }
        assertTrue(children > 0)
    }

    @Test
    fun `the status line says why the load failed`() {
        // Read only for its side effect of preparing the temporary app home before the
        // configuration is saved.
        TestDatabases.appHome
        PreConfiguration.save { it.copy(licenseKey = null) }
        val view = onFx { EgsView() }
        try {
            // The controller's load needs a licence key; its message stands in the status line.
            assertTrue(waitFor { view.labels().any { "Kein LicenseKey angegeben" in it.text.orEmpty() } })
        } finally {
            onFx { view.dispose() }
        }
    }

    /**
     * Same walk as lotTextFields, with listOfNotNull turning a node that is not a Label into an
     * empty list.
     */
    private fun Node.labels(): List<Label> =
        listOfNotNull(this as? Label) + ((this as? Parent)?.childrenUnmodifiable?.flatMap { it.labels() } ?: emptyList())

    @Test
    fun `a scale factor of zero or below is refused, and so is any scale without a licensed capital`() {
        val (bad, good) = onFx {
            val view = EgsView()
            try {
                // The scale factor is the screen's only LotTextField.
                val field = view.lotTextFields().single()
                field.textField.text = "-1"
                // The converted value is read right after each text change with no wait, so the
                // test relies on the conversion running as the text is set.
                val bad = field.latestConvertedValue
                field.textField.text = "1.5"
                bad to field.latestConvertedValue
            } finally {
                view.dispose()
            }
        }
        assertNull(bad)
        // The refusing licence stand-in leaves a maximum capital of zero: 1.5 is over the limit too.
        assertNull(good)
    }

    @Test
    fun `the controller takes the scale factor and lists the reconciled actions as selected orders`() {
        // A fresh Job as parent; cancelling it in finally stops the controller's coroutines.
        val ctrl = EgsController(Job())
        try {
            ctrl.scaleFactor = LotTextFieldState(2.0)
            assertEquals(2.0, ctrl.state.value.scaleFactor.convertedValue)
            // Above the licence's capital the scale is refused with the limit in the message.
            assertNotNull(EgsStrategy.scaleLimitViolation(3.0, 250_000.toXBigNum(), 100_000.toXBigNum()))
            // With the same two amounts, 3.0 gives a message and 2.0 none, so the limit lies
            // between those two scales.
            assertNull(EgsStrategy.scaleLimitViolation(2.0, 250_000.toXBigNum(), 100_000.toXBigNum()))
        } finally {
            ctrl.coroutineContext[Job]?.cancel()
        }

        // One row marked to be newly opened, with two open actions: 10 at a limit of 187.5 and 5
        // at market.
        val row = EgsRow(
            account = "U123", symbol = "AAPL", assetKey = "AAPL_STK_SMART",
            tp = 10.toXBigNum(), to = 0.toXBigNum(), ap = 0.toXBigNum(), ao = 0.toXBigNum(),
            status = EgsRowStatus.NEU_OEFFNEN,
            actions = listOf(
                EgsAction.Open("AAPL_STK_SMART", 10.toXBigNum(), EgsOrderType.LMT, 187.5.toXBigNum(), false, null),
                EgsAction.Open("AAPL_STK_SMART", 5.toXBigNum(), EgsOrderType.MKT, 190.toXBigNum(), false, null),
            ),
        )
        val items = listOf(row).toOrderItems()
        // The first number stays 0 for the single row and the second counts its two actions, so
        // every action gets its own id.
        assertEquals(listOf("0:0", "0:1"), items.map { it.id })
        assertEquals(listOf("10", "5"), items.map { it.sizeLabel })
        assertEquals(listOf("LMT", "MKT"), items.map { it.typeLabel })
        // A market order never shows a limit price.
        assertEquals("187.5", items[0].lmtLabel)
        assertEquals("—", items[1].lmtLabel)
        // Every item starts selected and carries its row's account.
        assertTrue(items.all { it.selected && it.account == "U123" })
    }
}

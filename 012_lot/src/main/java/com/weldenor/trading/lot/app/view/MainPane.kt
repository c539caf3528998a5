/*
 * Builds the application shell: a header bar, a menu column and a scroll pane whose content is
 * bound both ways to the content property of MainPaneMC. The pane is also its own coroutine scope,
 * running on the Default dispatcher under a SupervisorJob, so one failed child does not cancel the
 * others. Setup starts two coroutines: one forwards service alerts to the FX thread and one runs
 * recovery on IO. dispose cancels the scope, which stops both coroutines and cancels the job given
 * to MainPaneMC.
 */
package com.weldenor.trading.lot.app.view

import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addScrollPane
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.strategy.SpxIronCondorRecovery
import com.weldenor.trading.lot.app.view.strategy.showSmartEntryCloseAlert
import com.weldenor.trading.lot.app.view.window.addLotHeaderBar
import com.weldenor.trading.lot.business.strategy.SmartEntryCloseService
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.ScrollPane
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.tbee.javafx.scene.layout.MigPane

/**
 * The menu column keeps its preferred width but is capped at 20% of the pane, and the second
 * column grows to fill the rest.
 */
class MainPane : MigPane("fill, gap 0, ins 0", "[p:p:20%][grow, fill]"),
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()),
    CloseableView {

    /**
     * MainPaneMC receives this scope's job, so cancelling the scope in dispose also cancels that
     * job.
     */
    private val mc = MainPaneMC(coroutineContext.job)
    /**
     * This stays null until init creates the scroll pane.
     */
    var scroll: ScrollPane? = null

    init {
        stylesheets += "/com/weldenor/trading/lot/app/style/default.css"
        styleClass += "shell"

        addLotHeaderBar()
        addMenu("grow")
        addMigPane("fill, ins 4 10 10 10", constraints = "grow, push") {
            addMigPane("fill, ins 0", constraints = "grow, push") {
                styleClass += "content-plate"
                scroll = addScrollPane("grow, push") {
                    styleClass += "shell-scroll"
                    isFitToWidth = true
                    isFitToHeight = true
                    hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
                    vbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED
                    // Because the binding is bidirectional, when MainPaneMC swaps the content the
                    // scroll pane shows it, and a direct change to the scroll pane's content is
                    // written back to MainPaneMC.
                    contentProperty().bindBidirectional(mc.contentProperty)
                }
            }
        }

        // show an alert on the FX thread for each unprotected position reported
        launch {
            // Collection runs on the Default dispatcher for the whole life of the scope, so each
            // dialog is moved to the FX thread. scene can still be null here.
            SmartEntryCloseService.alerts.collect { alert ->
                fx { showSmartEntryCloseAlert(alert, scene?.window) }
            }
        }
        // resume the SPX iron condor if one is still open
        launch(Dispatchers.IO) { SpxIronCondorRecovery.resumeIfOpen() }
    }

    /**
     * Cancelling the scope stops alert collection and any recovery that is still running.
     */
    override fun dispose() {
        this.cancel()
    }
}

/*
 * Builds the home screen as a stack of two MigPane layers. The first holds the title and the first
 * release note. The second holds three logo images, each shown only while its LicenseManager flow
 * says it is licensed. The pane is also its own coroutine scope, with a SupervisorJob on
 * Dispatchers.Default plus catchWithLogging, and dispose cancels that scope.
 */
package com.weldenor.trading.lot.app.view

import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addResizableImageView
import com.weldenor.trading.lot.app.javafx.svg.svgImage
import com.weldenor.trading.lot.app.license.LicenseManager
import com.weldenor.trading.lot.app.releasenote.ReleaseNoteViewer
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.bindFlow
import javafx.geometry.Pos
import javafx.scene.layout.StackPane
import javafx.scene.text.TextAlignment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
 */
class HomePane :
    StackPane(),
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()),
    CloseableView {
    init {
        alignment = Pos.TOP_LEFT
        // Two columns take 60% and 40% of the width, and three content rows sit above a push row
        // that takes the spare height.
        addMigPane("fill", "[60%][40%]", "[][][]push") {
            stylesheets.add("/com/weldenor/trading/lot/app/style/view/home.css")
            styleClass.add("home")
            addLabel("Lab of Trades", "gapleft 10%, span 2, wrap") {
                styleClass.add("title")
            }

            // Only the first release note is shown. When there is none, both note labels are
            // hidden but still laid out.
            val releasenote = ReleaseNoteViewer().readReleaseNotes().firstOrNull()
            addLabel(releasenote?.title, "skip 1, wrap") {
                styleClass.add("release-note-title")
                isVisible = releasenote != null
            }
            addLabel(releasenote?.description, "skip 1") {
                styleClass.add("release-note-content")
                textAlignment = TextAlignment.JUSTIFY
                isWrapText = true
                isVisible = releasenote != null
            }
        }

        addMigPane(rowConstraints = "push[]") {
            val argonImage = svgImage("/com/weldenor/trading/lot/app/asset/argon.svg")
            val carbonImage = svgImage("/com/weldenor/trading/lot/app/asset/carbon.svg")
            val titanImage = svgImage("/com/weldenor/trading/lot/app/asset/titan.svg")

            addResizableImageView(argonImage).apply {
                // Each logo is 15% of the pane's width, and its height is capped at that width.
                prefWidthProperty().bind(this@HomePane.widthProperty().multiply(0.15))
                maxHeightProperty().bind(prefWidthProperty())
                // Visibility follows the license flow, so the logo appears or disappears as the
                // licensed state changes.
                bindFlow(visibleProperty(), LicenseManager.argonLicensedState())
                // Binding managed to visible removes hidden logos from the layout, so they leave
                // no gap.
                managedProperty().bind(visibleProperty())
            }

            addResizableImageView(carbonImage).apply {
                prefWidthProperty().bind(this@HomePane.widthProperty().multiply(0.15))
                maxHeightProperty().bind(prefWidthProperty())
                bindFlow(visibleProperty(), LicenseManager.carbonLicensedState())
                managedProperty().bind(visibleProperty())
            }

            addResizableImageView(titanImage).apply {
                prefWidthProperty().bind(this@HomePane.widthProperty().multiply(0.15))
                maxHeightProperty().bind(prefWidthProperty())
                bindFlow(visibleProperty(), LicenseManager.titanLicensedStateState())
                managedProperty().bind(visibleProperty())
            }
        }
    }

    override fun dispose() {
        // Cancelling the scope stops coroutines started in it after the view is closed.
        this@HomePane.cancel()
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(HomePane::class.java)
    }
}

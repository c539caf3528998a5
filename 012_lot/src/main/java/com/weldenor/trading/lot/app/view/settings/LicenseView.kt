/*
 * Shows the license in a vertically scrolling pane and records once that its end has been seen.
 * The content is a MigPane of TextFlows, one per "eula" bundle key, built in the order of the
 * sections table. Three listeners re-check the position, and callers watch scrolledToEndProperty
 * for the latched result.
 */
package com.weldenor.trading.lot.app.view.settings

import com.weldenor.trading.lot.app.i18n.bindI18n
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addTextFlow
import com.weldenor.trading.lot.app.javafx.dsl.migPane
import javafx.beans.property.ReadOnlyBooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.scene.control.ScrollPane
import javafx.scene.text.Text
import org.tbee.javafx.scene.layout.MigPane

class LicenseView : ScrollPane() {

    /**
     * Written only by updateScrolledToEnd, and only ever set to true, so it never resets.
     */
    private val scrolledToEnd = SimpleBooleanProperty(false)

    /** True once the end of the license has been in view. */
    val scrolledToEndProperty: ReadOnlyBooleanProperty get() = scrolledToEnd

    /**
     * Each pair is a key prefix and a paragraph count, so ("s2", 9) yields s2.heading and then
     * s2.p1 through s2.p9. Adding a paragraph to the bundle means raising its count here.
     */
    private val sections = listOf(
        "s1" to 4,
        "s2" to 9,
        "s3" to 8,
        "s4" to 5,
        "s5" to 8,
        "s5a" to 2,
        "s6" to 2,
        "s7" to 4,
        "s8" to 5,
    )

    init {
        isFitToWidth = true
        isFitToHeight = true

        hbarPolicy = ScrollBarPolicy.NEVER
        vbarPolicy = ScrollBarPolicy.AS_NEEDED

        content = migPane(layoutConstraints = "fill") {
            stylesheets.add("/com/weldenor/trading/lot/app/style/view/license.css")
            styleClass.add("detail")
            styleClass.add("detail-content")

            addEulaText(this, "title", "heading2")
            addEulaText(this, "version", "absatz")

            for ((prefix, count) in sections) {
                addEulaText(this, "$prefix.heading", "paragraph")
                for (p in 1..count) {
                    addEulaText(this, "$prefix.p$p", "absatz")
                }
            }

            addRegion(constraints = "growy, pushy")
        }

        // Scrolling, viewport resizing and the text's own layout can bring the end into view.
        vvalueProperty().addListener { _, _, _ -> updateScrolledToEnd() }
        viewportBoundsProperty().addListener { _, _, _ -> updateScrolledToEnd() }
        content.layoutBoundsProperty().addListener { _, _, _ -> updateScrolledToEnd() }
    }

    private fun updateScrolledToEnd() {
        if (scrolledToEnd.value) return

        // Before the first layout the content is 0 high and would count as fitting.
        val contentHeight = this.content?.layoutBounds?.height?.takeIf { it > 0 } ?: return
        // Allows 1 pixel of slack, so content 401 high in a 400 high viewport still counts as
        // fitting.
        val fitsWithoutScrolling = contentHeight <= viewportBounds.height + 1.0

        // Either the content fits, or the scroll position is within 0.001 of vmax, the bottom.
        if (fitsWithoutScrolling || vvalue >= vmax - 0.001) {
            scrolledToEnd.value = true
        }
    }

    /**
     * Adds one wrapped row whose Text follows the "eula" bundle entry for the key, looked up
     * relative to LicenseView's class.
     */
    private fun addEulaText(migPane: MigPane, key: String, style: String) {
        migPane.addTextFlow(constraints = "wrap") {
            styleClass.add(style)
            children += Text().apply {
                styleClass.add("textflow-text")
                textProperty().bindI18n(LicenseView::class.java, "eula", key)
            }
        }
    }
}

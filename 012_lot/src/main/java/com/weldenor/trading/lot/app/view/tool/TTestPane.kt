/*
 * Shows a binomial distribution chart for a number of trials and a success probability that the
 * user types in. Each edit in either field calls updateChart, which parses both texts. Only when
 * both are valid does it pass them to the chart node. Otherwise the chart keeps its last values,
 * and each invalid field gets the "error" style class. The first updateChart call comes after both
 * fields exist and draws the defaults of 100 trials and 0.5.
 */
package com.weldenor.trading.lot.app.view.tool

import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addTextField
import com.weldenor.trading.lot.app.plot.BinomialDistributionChartNode
import javafx.scene.control.TextField
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.geometry.Insets
import org.tbee.javafx.scene.layout.MigPane

/**
 * Tool pane that plots a binomial distribution for the entered number of trials
 * and success probability
 */
class TTestPane :
    MigPane(
        "fill, insets 10",)
    {
        private val chartNode = BinomialDistributionChartNode()
        private val trialsField: TextField
        private val probabilityField: TextField

        init {
            styleClass.add("detail")
            addLabel(null, "wrap") {
                i18nText("ttest.title.heading")
                styleClass.add("heading2")
            }

            val inputPane = MigPane(
                "fillx, insets 0",
                "[right][grow,fill]",
                "[][]"
            )
            inputPane.addLabel(null, "") {
                i18nText("ttest.trials.label")
            }
            trialsField = inputPane.addTextField("100", null, "wrap, growx") {
                prefColumnCount = 10
                // Every text change runs the check again, so clearing the field parses to null and
                // marks it as invalid at once.
                textProperty().addListener { _, _, _ -> updateChart() }
            }

            inputPane.addLabel(null, "") {
                i18nText("ttest.probability.label")
            }
            probabilityField = inputPane.addTextField("0.5", null, "wrap, growx") {
                prefColumnCount = 10
                textProperty().addListener { _, _, _ -> updateChart() }
            }

            add(inputPane, "growx, wrap")

            addLabel(null, "wrap") {
                i18nText("ttest.sigma1.label")
                styleClass.add("small-text")
            }

            addLabel(null, "wrap") {
                i18nText("ttest.sigma2.label")
                styleClass.add("small-text")
            }

            val chartContainer = VBox().apply {
                children.add(chartNode)
                VBox.setVgrow(chartNode, Priority.ALWAYS)
                padding = Insets(10.0, 0.0, 0.0, 0.0)
                // Binding the chart's preferred size to the container's size lets the chart follow
                // the container when the pane is resized.
                chartNode.prefWidthProperty().bind(widthProperty())
                chartNode.prefHeightProperty().bind(heightProperty())
            }
            add(chartContainer, "grow, push, span")

            // Listeners fire only on later edits, so this call draws the chart for the default
            // texts.
            updateChart()
        }

        private fun updateChart() {
            val trialsText = trialsField.text
            val n = trialsText.toIntOrNull()
            val probabilityText = probabilityField.text
            val p = probabilityText.toDoubleOrNull()

            // Example: "100" and "0.5" give n = 100 and p = 0.5 and update the chart. "0" and
            // "0.5" go to the else branch, which flags only the trials field and leaves the chart
            // on its previous values. Both 0 and 1 are rejected as probabilities.
            if (n != null && n > 0 && p != null && p > 0.0 && p < 1.0) {
                chartNode.trials = n
                chartNode.probability = p
                trialsField.styleClass.remove("error")
                probabilityField.styleClass.remove("error")
            } else {
                val trialsNotNull = trialsField.text.toIntOrNull()
                if (trialsNotNull != null && trialsNotNull > 0) {
                    trialsField.styleClass.remove("error")
                } else {
                    // The contains check keeps the style class from being added twice, since a
                    // single remove call would then leave one copy behind.
                    if (!trialsField.styleClass.contains("error")) {
                        trialsField.styleClass.add("error")
                    }
                }
                val prob = probabilityField.text.toDoubleOrNull()
                // This is the same open range (0, 1) as above, written with negated comparisons.
                if (prob != null && !(prob <= 0.0) && !(prob >= 1.0)) {
                    probabilityField.styleClass.remove("error")
                } else {
                    if (!probabilityField.styleClass.contains("error")) {
                        probabilityField.styleClass.add("error")
                    }
                }
            }
        }
    }

/*
 * Builds a JavaFX input form for Monte Carlo trading-portfolio settings and pushes them into an
 * embedded MonteCarloChartNode. Every text field and combo box calls updateChart on any change.
 * updateChart re-parses all inputs, marks bad ones with the "error" style class and shows the
 * derived breakeven percentage. Values reach the chart node only when every input parses and
 * passes its range check, with percent inputs turned into fractions first. updateChart reads every
 * lateinit control, so the first explicit call comes last in init, after all controls exist.
 */
package com.weldenor.trading.lot.app.view.tool

import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addTextField
import com.weldenor.trading.lot.app.plot.DistributionType
import com.weldenor.trading.lot.app.plot.MonteCarloChartNode
import com.weldenor.trading.lot.app.plot.RiskMode
import javafx.collections.FXCollections
import javafx.geometry.Insets
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import org.tbee.javafx.scene.layout.MigPane

/**
 * The MigPane constraints make the layout fill its parent with a 10-pixel inset; the form row sits
 * above the chart, which takes the remaining space.
 */
class MonteCarloPane : MigPane("fill, insets 10") {
    
    /**
     * Receives every parameter through property setters in updateChart; the pane never reads
     * values back from it.
     */
    private val chartNode = MonteCarloChartNode()
    
    // Portfolio Parameters
    private lateinit var initialPortfolioField: TextField
    /**
     * All lateinit controls are assigned inside init; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var numberOfPortfoliosField: TextField
    private lateinit var tradesPerPortfolioField: TextField
    
    // Probability Distribution
    private lateinit var winProbabilityField: TextField
    private lateinit var lossProbabilityField: TextField
    /**
     * Output only: its text is recomputed as 100 minus win minus loss on every update, and it is
     * never parsed.
     */
    private lateinit var breakevenProbabilityLabel: Label
    
    // Risk Per Trade
    private lateinit var riskModeCombo: ComboBox<String>
    private lateinit var riskValueField: TextField
    /**
     * Entered in percent units and divided by 100 before it reaches the chart, unlike riskValue,
     * which is passed as typed.
     */
    private lateinit var riskStdDevField: TextField
    
    // Win Return Distribution
    private lateinit var winMultipleField: TextField
    /**
     * updateChart maps combo items to DistributionType by selected index, so reordering these
     * items also changes the mapping.
     */
    private lateinit var winDistributionCombo: ComboBox<String>
    private lateinit var winStdDevField: TextField
    
    // Loss Return
    private lateinit var lossDistributionCombo: ComboBox<String>
    /**
     * There is no loss multiple field; the form shows a fixed "= 1" label in its place.
     */
    private lateinit var lossStdDevField: TextField
    
    init {
        styleClass.add("detail")
        
        addLabel(constraints = "wrap") {
            i18nText("monteCarlo.title.heading")
            styleClass.add("heading2")
        }
        
        // Input controls in compact form
        addMigPane("fillx, ins 0", constraints = "wrap") {
            // Portfolio Parameters
            addSectionLabel("monteCarlo.sectionPortfolio.heading")
            addLabel { i18nText("monteCarlo.initialValue.label") }
            // Each listener ignores the old and new values and re-runs the whole validation, so
            // one keystroke restyles every field.
            initialPortfolioField = addTextField("10000") {
                prefColumnCount = 6
                textProperty().addListener { _, _, _ -> updateChart() }
            }
            addLabel { i18nText("monteCarlo.portfolios.label") }
            numberOfPortfoliosField = addTextField("500") {
                prefColumnCount = 4
                textProperty().addListener { _, _, _ -> updateChart() }
            }
            addLabel { i18nText("monteCarlo.trades.label") }
            // "wrap" ends the MigPane row, which gives each section a single row of label and
            // field pairs.
            tradesPerPortfolioField = addTextField("100", constraints = "wrap") {
                prefColumnCount = 4
                textProperty().addListener { _, _, _ -> updateChart() }
            }
            
            // Trade Probabilities
            addSectionLabel("monteCarlo.sectionProbabilities.heading")
            addLabel { i18nText("monteCarlo.winProbability.label") }
            winProbabilityField = addTextField("40") {
                prefColumnCount = 4
                textProperty().addListener { _, _, _ -> updateChart() }
            }
            addLabel { i18nText("monteCarlo.lossProbability.label") }
            lossProbabilityField = addTextField("50") {
                prefColumnCount = 4
                textProperty().addListener { _, _, _ -> updateChart() }
            }
            addLabel { i18nText("monteCarlo.breakeven.label") }
            // Created directly instead of through addLabel because updateChart sets its text
            // later; it starts empty until the first update.
            breakevenProbabilityLabel = Label("")
            breakevenProbabilityLabel.styleClass.add("small-text")
            add(breakevenProbabilityLabel, "wrap")
            
            // Risk Per Trade
            addSectionLabel("monteCarlo.sectionRisk.heading")
            addLabel { i18nText("monteCarlo.mode.label") }
            // The items are localized, but updateChart checks only the selected index: 0 means
            // absolute and any other index means percentage.
            riskModeCombo = ComboBox(FXCollections.observableArrayList(
                toolString("monteCarlo.riskModeAbsolute.label"),
                toolString("monteCarlo.riskModePercent.label")
            ))
            // Without a selection, selectedIndex would be -1, and updateChart would treat that as
            // PERCENTAGE.
            riskModeCombo.selectionModel.select(0)
            riskModeCombo.setOnAction { updateChart() }
            add(riskModeCombo, "")
            
            addLabel { i18nText("monteCarlo.value.label") }
            riskValueField = addTextField("100") {
                prefColumnCount = 4
                textProperty().addListener { _, _, _ -> updateChart() }
            }
            addLabel("σ:")
            riskStdDevField = addTextField("0", constraints = "wrap") {
                prefColumnCount = 4
                textProperty().addListener { _, _, _ -> updateChart() }
            }
            
            // Win Return Distribution
            addSectionLabel("monteCarlo.sectionWin.heading")
            addLabel { i18nText("monteCarlo.distribution.label") }
            // These labels are literal, not localized. Index 3 ("Half-N") reaches
            // HALF_NORMAL_RIGHT through the else branch, as would an empty selection.
            winDistributionCombo = ComboBox(FXCollections.observableArrayList("Uniform", "Normal", "Fat-Tail", "Half-N"))
            winDistributionCombo.selectionModel.select(1)
            winDistributionCombo.setOnAction { updateChart() }
            add(winDistributionCombo, "")
            addLabel("R:")
            winMultipleField = addTextField("2.0") {
                prefColumnCount = 4
                textProperty().addListener { _, _, _ -> updateChart() }
            }
            addLabel("σ:")
            winStdDevField = addTextField("0.5", constraints = "wrap") {
                prefColumnCount = 4
                textProperty().addListener { _, _, _ -> updateChart() }
            }
            
            // Loss Return Distribution
            addSectionLabel("monteCarlo.sectionLoss.heading")
            addLabel { i18nText("monteCarlo.distribution.label") }
            // "Slippage" at index 3 maps to TRUNCATED_LEFT through the else branch of the loss
            // mapping.
            lossDistributionCombo = ComboBox(FXCollections.observableArrayList("Uniform", "Normal", "Fat-Tail", "Slippage"))
            lossDistributionCombo.selectionModel.select(1)
            lossDistributionCombo.setOnAction { updateChart() }
            add(lossDistributionCombo, "")
            addLabel("R:")
            addLabel("= 1")
            addLabel("σ:")
            lossStdDevField = addTextField("0.2", constraints = "wrap") {
                prefColumnCount = 4
                textProperty().addListener { _, _, _ -> updateChart() }
            }
        }
        
        // Chart
        val chartContainer = VBox().apply {
            children.add(chartNode)
            VBox.setVgrow(chartNode, Priority.ALWAYS)
            padding = Insets(10.0, 0.0, 0.0, 0.0)
            // Binding the preferred size to the VBox makes the chart follow the container when the
            // window is resized.
            chartNode.prefWidthProperty().bind(widthProperty())
            chartNode.prefHeightProperty().bind(heightProperty())
        }
        
        // "grow, push, span" lets the chart container take all columns and absorb the extra space
        // below the form.
        add(chartContainer, "grow, push, span")
        
        // Initialize chart with default values
        updateChart()
    }
    
    /**
     * Parses every field with the null-returning parsers, so text like "abc" or an empty field
     * becomes null and fails its check instead of throwing. A failure leaves the chart node
     * holding the last valid parameters.
     */
    private fun updateChart() {
        // Validate inputs and update chart
        val initialPortfolio = initialPortfolioField.text.toDoubleOrNull()
        val numberOfPortfolios = numberOfPortfoliosField.text.toIntOrNull()
        val tradesPerPortfolio = tradesPerPortfolioField.text.toIntOrNull()
        
        val winProb = winProbabilityField.text.toDoubleOrNull()
        val lossProb = lossProbabilityField.text.toDoubleOrNull()
        
        val riskValue = riskValueField.text.toDoubleOrNull()
        val riskStdDev = riskStdDevField.text.toDoubleOrNull()
        
        val winMultiple = winMultipleField.text.toDoubleOrNull()
        val winStdDev = winStdDevField.text.toDoubleOrNull()
        
        val lossStdDev = lossStdDevField.text.toDoubleOrNull()
        
        // Validation with visual feedback
        var hasError = false
        
        // Initial portfolio validation
        hasError = validateField(initialPortfolioField, initialPortfolio != null && initialPortfolio > 0) || hasError
        
        // Number of portfolios validation
        hasError = validateField(numberOfPortfoliosField, numberOfPortfolios != null && numberOfPortfolios > 0) || hasError
        
        // Trades per portfolio validation
        hasError = validateField(tradesPerPortfolioField, tradesPerPortfolio != null && tradesPerPortfolio > 0) || hasError
        
        // Win probability validation
        hasError = validateField(winProbabilityField, winProb != null && winProb >= 0 && winProb <= 100) || hasError
        
        // Loss probability validation
        hasError = validateField(lossProbabilityField, lossProb != null && lossProb >= 0 && lossProb <= 100) || hasError
        
        // Calculate and display breakeven probability
        if (winProb != null && lossProb != null) {
            // With win 40 and loss 50, this gives 10 and shows "10%". With win 60 and loss 50, it
            // gives -10 and marks both fields. This runs after their own validateField calls,
            // because those would otherwise remove the marks in the same pass.
            val beProb = 100 - winProb - lossProb
            // The format rounds to whole percent: win 33.3 and loss 33.3 leave 33.4, which
            // displays as "33%".
            breakevenProbabilityLabel.text = "%.0f%%".format(beProb)
            if (beProb < 0) {
                hasError = true
                if (!winProbabilityField.styleClass.contains("error")) {
                    winProbabilityField.styleClass.add("error")
                }
                if (!lossProbabilityField.styleClass.contains("error")) {
                    lossProbabilityField.styleClass.add("error")
                }
            }
        }
        
        // Risk value validation
        hasError = validateField(riskValueField, riskValue != null && riskValue > 0) || hasError
        
        // Risk std dev validation
        hasError = validateField(riskStdDevField, riskStdDev != null && riskStdDev >= 0) || hasError
        
        // Win multiple validation
        hasError = validateField(winMultipleField, winMultiple != null && winMultiple > 0) || hasError
        
        // Win std dev validation
        hasError = validateField(winStdDevField, winStdDev != null && winStdDev >= 0) || hasError
        
        // Loss std dev validation
        hasError = validateField(lossStdDevField, lossStdDev != null && lossStdDev >= 0) || hasError
        
        // If no errors, update the chart parameters
        if (!hasError && initialPortfolio != null && numberOfPortfolios != null &&
            tradesPerPortfolio != null && winProb != null && lossProb != null &&
            riskValue != null && riskStdDev != null && winMultiple != null &&
            winStdDev != null && lossStdDev != null) {
            
            // Recomputed because the earlier value is scoped inside the breakeven block. It is
            // non-negative here, because the negative case set hasError.
            val beProb = 100 - winProb - lossProb
            
            // Update chart node
            chartNode.initialPortfolio = initialPortfolio
            chartNode.numberOfPortfolios = numberOfPortfolios
            chartNode.tradesPerPortfolio = tradesPerPortfolio
            // Percent becomes a fraction, so 40 becomes 0.4. Loss probability is not set directly;
            // only the win and breakeven fractions are passed.
            chartNode.winProbability = winProb / 100.0
            chartNode.breakevenProbability = beProb / 100.0
            // Any index other than 0, including -1, selects PERCENTAGE.
            chartNode.riskMode = if (riskModeCombo.selectionModel.selectedIndex == 0) RiskMode.ABSOLUTE else RiskMode.PERCENTAGE
            chartNode.riskValue = riskValue
            // For example, a σ of 5 is passed as 0.05.
            chartNode.riskStdDev = riskStdDev / 100.0
            chartNode.winMultiple = winMultiple
            chartNode.winDistribution = when (winDistributionCombo.selectionModel.selectedIndex) {
                0 -> DistributionType.UNIFORM
                1 -> DistributionType.NORMAL
                2 -> DistributionType.STUDENT_T
                else -> DistributionType.HALF_NORMAL_RIGHT
            }
            // Win and loss standard deviations are passed unscaled, in the same units as the R
            // multiple.
            chartNode.winStdDev = winStdDev
            chartNode.lossDistribution = when (lossDistributionCombo.selectionModel.selectedIndex) {
                0 -> DistributionType.UNIFORM
                1 -> DistributionType.NORMAL
                2 -> DistributionType.STUDENT_T
                else -> DistributionType.TRUNCATED_LEFT
            }
            chartNode.lossStdDev = lossStdDev
        }
    }
    
    /**
     * Returns true when the value is invalid, so callers can OR it into hasError. Callers put this
     * call on the left of "|| hasError" so it is never short-circuited and every field gets
     * restyled. The contains check stops "error" from being added twice.
     */
    private fun validateField(field: TextField, valid: Boolean): Boolean {
        if (!valid) {
            if (!field.styleClass.contains("error")) {
                field.styleClass.add("error")
            }
            return true
        } else {
            field.styleClass.remove("error")
            return false
        }
    }
    
    /**
     * Declared as a MigPane extension so it can be called inside the addMigPane builder block. It
     * adds a full-width bold grey heading that ends the current row.
     */
    private fun MigPane.addSectionLabel(key: String): Label {
        return addLabel(constraints = "wrap") {
            i18nText(key)
            styleClass.add("small-heading")
            style = "-fx-font-weight: bold; -fx-text-fill: #aaa;"
        }
    }
}

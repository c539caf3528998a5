/*
 * Builds and shows a modal dialog that creates a trade from a typed name and a chosen strategy,
 * and returns the created trade or null. The strategy combo comes from createStrategyComboBox, and
 * a "+" button can add or select a strategy while the dialog is open. Listeners on the name field
 * and the combo selection keep OK disabled until both are filled. When OK is pressed, the result
 * converter creates the trade and assigns every given unit inside one database transaction, so
 * creation and assignment are committed together.
 */
package com.weldenor.trading.lot.app.view.assignment.dialog

import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.view.assignment.assignmentString
import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.business.cmd.AssignExecutionAssociationToTradeCmd
import com.weldenor.trading.lot.business.cmd.AssignIbFlexExecutionToTradeCmd
import com.weldenor.trading.lot.business.cmd.AssignIbTwsExecutionToTradeCmd
import com.weldenor.trading.lot.business.cmd.CreateTradeCmd
import com.weldenor.trading.lot.business.cmd.ExecutionAssignableItem
import com.weldenor.trading.lot.business.cmd.ExecutionAssociationAssignableItem
import com.weldenor.trading.lot.business.cmd.FindOrCreateStrategyCmd
import com.weldenor.trading.lot.business.cmd.IbFlexExecutionAssignableItem
import com.weldenor.trading.lot.business.cmd.IbTwsExecutionAssignableItem
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.common.optional.optional
import io.ebean.DB
import javafx.geometry.Insets
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.Dialog
import javafx.scene.control.TextField
import javafx.scene.control.TextInputDialog
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import org.tbee.javafx.scene.layout.MigPane

/**
 * Dialog for creating a new trade with assignment context.
 *
 * The "+" button lets users create a new strategy on-the-fly.
 */
internal object NewTradeDialog {

    /**
     * Shows a dialog to create a new trade. Returns the created trade or null if cancelled.
     *
     * @param strategies Available strategies to choose from (can be empty).
     * @param defaultName Default trade name prefill.
     * @param headerText Optional custom header text.
     * @param units Units being assigned — when provided, they are assigned to the
     *              new trade atomically inside the same transaction as trade creation.
     */
    fun show(
        strategies: List<StrategyDB>,
        defaultName: String = "",
        headerText: String? = null,
        units: List<ExecutionAssignableItem> = emptyList(),
    ): TradeDB? {
        val dialog = Dialog<TradeDB>()
        dialog.title = assignmentString("assignment.newTrade.title")
        dialog.headerText = headerText ?: assignmentString("assignment.newTrade.header")

        // The OK and Cancel buttons must be added before lookupButton(ButtonType.OK) is called
        // further down, or that lookup finds no button.
        dialog.dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)
        dialog.applyLotStyle()

        // --- Trade name ---
        val nameField = TextField(defaultName).apply {
            promptText = assignmentString("assignment.tradeName.prompt")
        }

        // --- Strategy ---
        val strategyCombo = createStrategyComboBox(strategies)

        // Preselect first alphabetically
        if (strategies.isNotEmpty()) {
            // The combo's items are already sorted case-insensitively, so the first item is the
            // alphabetically first strategy.
            strategyCombo.selectionModel.selectFirst()
        }

        // --- + button for new strategy ---
        val addStrategyButton = Button("+").apply {
            setOnAction {
                val inputDialog = TextInputDialog().apply {
                    title = assignmentString("assignment.newStrategy.title")
                    this.headerText = assignmentString("assignment.newStrategy.header")
                    contentText = assignmentString("assignment.name.label")
                    applyLotStyle()
                }
                inputDialog.showAndWait().ifPresent { strategyName ->
                    val trimmed = strategyName.trim()
                    // Input that is blank after trimming is ignored, and the current selection
                    // stays as it is.
                    if (trimmed.isNotEmpty()) {
                        val strategy = FindOrCreateStrategyCmd(
                            { it.name.ieq(trimmed) },
                            null,
                            trimmed,
                            null
                        )
                            .execute().strategy
                        // Entries are matched by uuid rather than by instance, so a strategy that
                        // is already listed is selected instead of being added a second time.
                        val existing = strategyCombo.items.find { it.uuid == strategy.uuid }
                        if (existing != null) {
                            strategyCombo.selectionModel.select(existing)
                        } else {
                            strategyCombo.items.add(strategy)
                            // Re-sorting by lowercase name keeps the same order that
                            // createStrategyComboBox set up, so type-ahead still finds the first
                            // match alphabetically.
                            strategyCombo.items.sortBy { it.name.lowercase() }
                            strategyCombo.selectionModel.select(strategy)
                        }
                    }
                }
            }
        }

        val strategyRow = HBox(4.0, strategyCombo, addStrategyButton).apply {
            HBox.setHgrow(strategyCombo, Priority.ALWAYS)
        }

        val content = MigPane("ins 10", "[][grow]", "[]8[]").apply {
            addLabel(assignmentString("assignment.name.label"), "")
            add(nameField, "growx, wrap")

            addLabel(assignmentString("assignment.strategy.label"), "")
            add(strategyRow, "growx, wrap")
        }

        dialog.dialogPane.content = content
        dialog.dialogPane.padding = Insets(10.0)

        // Enable OK button only when required fields are filled
        val okButton = dialog.dialogPane.lookupButton(ButtonType.OK)
        // This sets the starting state for the prefilled defaultName and the preselected strategy,
        // because the listeners below fire only on later changes.
        okButton.isDisable = nameField.text.isBlank() || strategyCombo.selectionModel.selectedItem == null

        // Each listener reads the other control's current value, so OK is enabled only when the
        // trimmed-blank check passes and a strategy is selected.
        nameField.textProperty().addListener { _, _, newVal ->
            okButton.isDisable = newVal.isBlank() || strategyCombo.selectionModel.selectedItem == null
        }
        strategyCombo.selectionModel.selectedItemProperty().addListener { _, _, newVal ->
            okButton.isDisable = nameField.text.isBlank() || newVal == null
        }

        // The converter runs only when the dialog closes, so the database is touched only on OK,
        // and Cancel yields null with nothing written.
        dialog.setResultConverter { buttonType ->
            if (buttonType == ButtonType.OK) {
                // use closes the transaction even when a command throws. If that happens before
                // commit, nothing is committed, and Ebean rolls the transaction back, so the trade
                // never exists without its units.
                DB.beginTransaction().use { tx ->
                    val trade = CreateTradeCmd(
                        nameField.text.trim(),
                        false,
                        strategy = strategyCombo.selectionModel.selectedItem.optional(),
                    ).execute().trade

                    // Assign units atomically within the same transaction.
                    for (unit in units) {
                        // Each assignable item kind is sent to its matching assign command, and
                        // all of them use the trade that was just created.
                        when (unit) {
                            is ExecutionAssociationAssignableItem ->
                                AssignExecutionAssociationToTradeCmd(unit.association, trade).execute()
                            is IbFlexExecutionAssignableItem ->
                                AssignIbFlexExecutionToTradeCmd(unit.flexExecution, trade).execute()
                            is IbTwsExecutionAssignableItem ->
                                AssignIbTwsExecutionToTradeCmd(unit.twsExecution, trade).execute()
                        }
                    }

                    // The commit must come after the last assignment, so the trade and all its
                    // units become visible together.
                    tx.commit()
                    trade
                }
            } else null
        }

        // Closing with Cancel, or closing the window, gives an empty result, which is returned as
        // null.
        return dialog.showAndWait().orElse(null)
    }

    /**
     * Creates a ComboBox pre-populated with [strategies] sorted alphabetically,
     * with a keyboard type-ahead search.
     */
    internal fun createStrategyComboBox(strategies: List<StrategyDB>): ComboBox<StrategyDB> {
        // Sorting by lowercase makes the order case-insensitive, so "beta" comes before "Gamma".
        val sorted = strategies.sortedBy { it.name.lowercase() }
        return ComboBox<StrategyDB>().apply {
            items.addAll(sorted)
            converter = object : javafx.util.StringConverter<StrategyDB>() {
                override fun toString(s: StrategyDB?): String = s?.name ?: ""
                // The combo is left non-editable, so typed text is never converted back into a
                // strategy.
                override fun fromString(string: String?): StrategyDB? = null
            }

            // These vars are captured by the key handler and live as long as the combo does, which
            // gives each combo its own search state.
            var searchPrefix = ""
            var lastKeyTime = 0L
            setOnKeyPressed { event ->
                val ch = event.text
                // Keys with no text, such as arrows, or with a non-alphanumeric first character,
                // leave the prefix unchanged.
                if (ch.isNotEmpty() && ch.first().isLetterOrDigit()) {
                    val now = System.currentTimeMillis()
                    // A gap of more than 500 ms starts a new prefix. For example, "a" then "b"
                    // within 500 ms searches "ab", but a pause followed by "c" searches "c".
                    // Because lastKeyTime starts at 0, the first key always starts fresh.
                    searchPrefix = if (now - lastKeyTime > 500) ch else searchPrefix + ch
                    lastKeyTime = now
                    val prefix = searchPrefix.lowercase()
                    // The search takes the first item in list order whose name starts with the
                    // prefix, ignoring case. If nothing matches, the selection stays unchanged.
                    val match = items.firstOrNull { it.name.lowercase().startsWith(prefix) }
                    if (match != null) {
                        selectionModel.select(match)
                    }
                }
            }
        }
    }
}

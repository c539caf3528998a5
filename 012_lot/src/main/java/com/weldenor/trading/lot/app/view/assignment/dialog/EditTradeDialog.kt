package com.weldenor.trading.lot.app.view.assignment.dialog

import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.migPane
import com.weldenor.trading.lot.app.view.assignment.assignmentString
import com.weldenor.trading.lot.app.view.assignment.item.TradeUI
import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.query.QStrategyDB
import com.weldenor.trading.lot.business.event.TradeUpdatedEvent
import com.weldenor.trading.lot.common.event.EventManager

import io.ebean.DB

import javafx.geometry.Insets
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.control.TextField

/**
 * Erstellt einen Dialog zum Bearbeiten eines Trades (Name und Strategy) und speichert die Änderungen.
 *
 * @param tradeUI Der zu bearbeitende Trade
 */
fun editTrade(tradeUI: TradeUI) {
    // Lade alle nicht-archivierten Strategies, dazu die aktuelle Strategy des Trades
    val currentStrategy = tradeUI.db.getStrategy()
    val strategies = QStrategyDB()
        .archived.isFalse
        .findList()
        .toMutableList()
    if (currentStrategy != null && strategies.none { it.uuid == currentStrategy.uuid }) {
        strategies.add(0, currentStrategy)
    }

    val dialog = Dialog<Pair<String, StrategyDB>>()
    dialog.title = assignmentString("assignment.editTrade.title")
    dialog.headerText = null
    dialog.dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)
    dialog.applyLotStyle()

    // Name-Feld
    val nameField = TextField(tradeUI.db.name)
    nameField.promptText = assignmentString("assignment.tradeName.prompt")

    // Strategy-ComboBox wie im "Neuer Trade"-Dialog
    val strategyComboBox = NewTradeDialog.createStrategyComboBox(strategies)

    // Aktuelle Strategy vorauswählen (Vergleich per uuid), sonst die erste
    val preselectedStrategy = strategies.firstOrNull { it.uuid == tradeUI.db.getStrategy()?.uuid }
    // Strategies are matched by uuid; the current strategy is in the list even when archived, so
    // the first entry is selected only when the trade has no strategy.
    if (preselectedStrategy != null) {
        strategyComboBox.selectionModel.select(preselectedStrategy)
    } else if (strategies.isNotEmpty()) {
        // With no unarchived strategies nothing is selected, and the OK button stays disabled.
        strategyComboBox.selectionModel.selectFirst()
    }

    // OK-Button initial deaktivieren, wenn Name leer oder keine Strategy ausgewählt
    val okButton = dialog.dialogPane.lookupButton(ButtonType.OK)
    // The initial state is set by hand because the listeners below only react to later changes.
    okButton.isDisable = nameField.text.isBlank() || strategyComboBox.selectionModel.selectedItem == null

    // Listener aktualisieren OK-Button bei Änderungen
    nameField.textProperty().addListener { _, _, newValue ->
        okButton.isDisable = newValue.isBlank() || strategyComboBox.selectionModel.selectedItem == null
    }
    // Each listener reads the other control's current value, so OK is enabled only when both the
    // name and the strategy are filled.
    strategyComboBox.selectionModel.selectedItemProperty().addListener { _, _, newValue ->
        okButton.isDisable = nameField.text.isBlank() || newValue == null
    }

    // Layout mit MigLayout
    val content = migPane(
        "ins 10",
        "[][grow]",
        "[]8[]"
    ) {
        addLabel(assignmentString("assignment.name.label"), "")
        add(nameField, "growx, wrap")

        addLabel(assignmentString("assignment.strategy.label"), "")
        add(strategyComboBox, "growx, wrap")
    }
    dialog.dialogPane.content = content
    dialog.dialogPane.padding = Insets(10.0)

    // Result-Converter für OK-Button
    dialog.setResultConverter { dialogButton ->
        if (dialogButton == ButtonType.OK) {
            // Only the trimmed name is saved, so surrounding spaces never reach the trade.
            val name = nameField.text.trim()
            val selectedStrategy = strategyComboBox.selectionModel.selectedItem
            Pair(name, selectedStrategy)
        } else {
            null
        }
    }

    // Dialog anzeigen
    val result = dialog.showAndWait()
    // Cancel or a closed dialog leaves the result empty, and nothing is saved.
    result.ifPresent { (name, newStrategy) ->
        if (name.isBlank()) return@ifPresent

        // Änderungen vor dem Überschreiben ermitteln
        val nameChanged = name != tradeUI.db.getName()
        val strategyChanged = newStrategy.uuid != tradeUI.db.getStrategy()?.uuid
        // Without any change there is no save and no event.
        if (nameChanged || strategyChanged) {
            tradeUI.db.setName(name)
            tradeUI.db.setStrategy(newStrategy)

            DB.save(tradeUI.db)

            val changedFields = mutableListOf<String>()
            if (nameChanged) changedFields.add("name")
            if (strategyChanged) changedFields.add("strategy")
            // The event names only the fields that actually changed, for example ["strategy"] when
            // only the strategy was switched.
            EventManager.fireEvent(
                TradeUpdatedEvent(tradeUI.db, changedFields.toTypedArray())
            )
        }
    }
}

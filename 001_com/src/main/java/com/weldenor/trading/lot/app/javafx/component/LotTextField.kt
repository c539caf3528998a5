package com.weldenor.trading.lot.app.javafx.component

import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.VBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

/**
 * Text-Eingabefeld mit Konvertierung und Validierung, gebunden an einen Zustands-Flow.
 *
 * `externalErrors` werden immer angezeigt; Feldfehler erst nach dem ersten Fokus-Verlust.
 * Der sichtbare Textinhalt wird nur bei externen Änderungen aktualisiert (convertedValue änderte sich),
 * nicht bei benutzerausgelösten onStateChange-Aufrufen, um Eingabepositions-Sprünge zu vermeiden.
 * Der Fehler-Label ist nur verwaltet (kein Layout-Raum), wenn Fehler tatsächlich angezeigt werden.
 *
 * Der interne Kind-Scope wird gecancelt, sobald die Komponente aus der Scene entfernt wird.
 */
class LotTextField<T>(
    private val state: Flow<LotTextFieldState<T>>,
    private val onStateChange: (LotTextFieldState<T>) -> Unit,
    internal val converter: LotConverter<T>,
    private val validators: List<LotValidator<T>> = emptyList(),
    private val required: Boolean = false,
    private val requiredMessage: String? = null,
    private val keepValueOnError: Boolean = false,
    scope: CoroutineScope,
) : VBox() {

    val textField = TextField()
    private val errorLabel = Label()
    /**
     * Re-entrance guard. Setting textField.text from the collector fires the text listener, which
     * would otherwise echo the value back through onStateChange.
     */
    internal var updating = false
    private var validationActivated = false
    /**
     * Last value produced or shown by this field. A state that only echoes the user's own input
     * matches it and leaves the text and caret alone.
     */
    internal var latestConvertedValue: T? = null
    /**
     * The SupervisorJob is a child of the scope's Job, so cancelling the outer scope also stops
     * the collector. The !! requires a scope that carries a Job.
     */
    private val childScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]!!))

    init {
        styleClass.add("lot-text-field")
        children.addAll(textField, errorLabel)
        errorLabel.styleClass.add("lot-text-field-error")
        errorLabel.isManaged = false
        errorLabel.isVisible = false

        // 1. Eingehender Flow → UI (nur externe Änderungen)
        childScope.launch(Dispatchers.JavaFx) {
            state.collect { s ->
                if (!updating) {
                    updating = true
                    val incomingValue = s.convertedValue
                    if (incomingValue != null && incomingValue != latestConvertedValue) {
                        textField.text = converter.toString(incomingValue)
                    } else if (incomingValue == null && latestConvertedValue != null && s.fieldErrors.isEmpty() && s.externalErrors.isEmpty()) {
                        textField.text = ""
                    }
                    latestConvertedValue = incomingValue
                    updateErrorDisplay(s)
                    updating = false
                }
            }
        }

        // 2. TextField → StateFlow (bei jeder Eingabe)
        textField.textProperty().addListener { _, _, newText ->
            if (!updating) {
                updating = true
                val newState = processLotInput(newText, converter, validators, required, requiredMessage, keepValueOnError)
                latestConvertedValue = newState.convertedValue
                onStateChange(newState)
                updateErrorDisplay(newState)
                updating = false
            }
        }

        // 3. Fokus-Verlust → Erste Aktivierung der Validierung (nur einmal pro Instanz)
        textField.focusedProperty().addListener { _, _, focused ->
            if (!focused && !validationActivated) {
                validationActivated = true
                // This re-runs processing on the unchanged text so that field errors are published
                // and shown now that validationActivated is true.
                updating = true
                val newState = processLotInput(textField.text, converter, validators, required, requiredMessage, keepValueOnError)
                latestConvertedValue = newState.convertedValue
                onStateChange(newState)
                updateErrorDisplay(newState)
                updating = false
            }
        }

        // 4. Scene-Entfernung → Scope cancelen
        sceneProperty().addListener { _, _, newScene ->
            if (newScene == null) childScope.cancel()
        }
    }

    private fun updateErrorDisplay(state: LotTextFieldState<T>) {
        val showErrors = (validationActivated && state.fieldErrors.isNotEmpty()) || state.externalErrors.isNotEmpty()
        errorLabel.text      = if (showErrors) state.errors.joinToString("\n") else ""
        errorLabel.isVisible = showErrors
        errorLabel.isManaged = showErrors
        if (showErrors) {
            // styleClass is a list. Without the guard, "error" would accumulate, and a single
            // remove would no longer clear it.
            if (!textField.styleClass.contains("error")) textField.styleClass.add("error")
        } else {
            textField.styleClass.remove("error")
        }
    }
}

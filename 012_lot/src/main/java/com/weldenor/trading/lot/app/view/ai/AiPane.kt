/*
 * A chat panel where the user's question goes from a text area into an observable message list,
 * which a list view draws as speech bubbles. Sending is allowed only while runningProperty is
 * false, either with Meta+Enter or with the button. callAssistant appends the question, then
 * starts a coroutine on the pane's own scope that sends it to OpenAiService with the previous
 * response id, so each answer continues the same conversation. Replies and errors are appended
 * inside fx blocks, and the running flag is cleared at the end. dispose cancels that scope.
 */
package com.weldenor.trading.lot.app.view.ai

import com.weldenor.trading.com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.com.weldenor.trading.lot.business.ai.OpenAiService
import com.weldenor.trading.lot.app.javafx.dsl.addAndReturn
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addListView
import com.weldenor.trading.lot.app.javafx.dsl.addTextArea
import com.weldenor.trading.lot.app.javafx.dsl.column
import com.weldenor.trading.lot.app.javafx.dsl.hBox
import com.weldenor.trading.lot.app.javafx.dsl.label
import com.weldenor.trading.lot.app.javafx.dsl.textFlow
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.fx
import java.util.ArrayList
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.geometry.Pos
import javafx.scene.control.ListView
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.launch
import kotlinx.coroutines.stream.consumeAsFlow
import kotlin.jvm.optionals.getOrNull
import kotlin.time.TimeSource
import org.tbee.javafx.scene.layout.MigPane

/**
 * SupervisorJob keeps one failed request from cancelling the scope for later ones, and
 * Dispatchers.Default runs the service call off the thread that launched it.
 */
class AiPane : MigPane("fill"), CoroutineScope by CoroutineScope(
    SupervisorJob() +
            Dispatchers.Default +
            catchWithLogging()
), CloseableView {

    val ai = OpenAiService()

    var runningProperty: SimpleBooleanProperty = SimpleBooleanProperty(false)

    val messageProperty: SimpleStringProperty = SimpleStringProperty("")

    /**
     * Backing list of the list view. Entries are only ever appended, so the whole conversation
     * stays visible.
     */
    val messages = FXCollections.observableList(ArrayList<OpenAiService.AIMessage>())

    /**
     * Null until the first successful reply. After that it holds the last response id and is
     * passed back to runConversation to chain the conversation.
     */
    var previousResponseId: String? = null

    var listView: ListView<OpenAiService.AIMessage>

    init {
        stylesheets += "/com/weldenor/trading/lot/app/style/view/detail.css"
        styleClass += "detail"

        addLabel(
            text = "LOT Chatty",
            constraints = "span 2, wrap"
        ) { styleClass += "heading1" }

        listView = addListView(items = messages, constraints = "grow, push, wrap") {
            style = "-fx-background-color: transparent"
            column {
                style = "-fx-background-color: transparent"

                val messageLabel = label {
                    isWrapText = true
                }
                val tflow = textFlow(messageLabel,)
                val hbox = hBox {
                    addAndReturn(tflow)
                }

                // Caps a bubble at 80% of the row width, so long text wraps instead of widening
                // the row.
                messageLabel.maxWidthProperty()
                    .bind(hbox.widthProperty().multiply(0.8))

                // List cells are reused, so every update resets the label text, alignment and
                // style. Empty rows get no graphic.
                onUpdateItem = { value, empty ->
                    this.text = null
                    this.graphic = if (empty || value == null) null else {
                        messageLabel.text=value.message
                        // Alignment und Farbe abhängig vom Absender
                        when (value.role) {
                            OpenAiService.AIMessageRole.USER -> {
                                hbox.alignment = Pos.CENTER_RIGHT
                                messageLabel.style = "-fx-background-radius: 10; -fx-background-color: lightblue; -fx-padding: 5 10 5 10;"
                            }
                            OpenAiService.AIMessageRole.ASSISTANT -> {
                                hbox.alignment = Pos.CENTER_LEFT
                                messageLabel.style = "-fx-background-radius: 10; -fx-background-color: lightblue; -fx-padding: 5 10 5 10;"
                            }
                            OpenAiService.AIMessageRole.ERROR -> {
                                hbox.alignment = Pos.CENTER_LEFT
                                messageLabel.style = "-fx-background-radius: 10; -fx-background-color: red; -fx-padding: 5 10 5 10;"
                            }
                        }
                        hbox
                    }
                }
            }
        }


        addTextArea(constraints = "growx, pushx, wrap") {
            textProperty().bindBidirectional(messageProperty)
            // Only Meta+Enter sends, and the event is consumed so it goes no further. Plain Enter
            // is left to the text area.
            addEventHandler(KeyEvent.KEY_PRESSED) { event: KeyEvent ->
                if (event.isMetaDown && event.code == KeyCode.ENTER) {
                    callAssistant()
                    event.consume()
                }
            }
        }

        addButton(text = "Fragen", constraints = "align right") {
            disableProperty().bind(runningProperty)
            setOnAction { callAssistant() }
        }
    }

    private fun callAssistant() {
        // This guard is needed because the key shortcut is not blocked by the disabled button.
        if (runningProperty.value) return
        runningProperty.value = true
        // Captures the text before clearing it, because clearing the bound property also empties
        // the text area.
        val msg = messageProperty.value
        messageProperty.value = ""
        messages.add(OpenAiService.AIMessage(msg, OpenAiService.AIMessageRole.USER))

        launch {
            val mark = TimeSource.Monotonic.markNow()
            try {
                // A fresh AiContext is built for every call.
                val response = ai.runConversation(msg, previousResponseId, AiContext())
                previousResponseId = response.id()
                // Each output item's message becomes one ASSISTANT entry. Non-text content is
                // dropped, and text parts are joined with the default ", " separator, so parts "A"
                // and "B" show as "A, B".
                response.output().stream()
                    .consumeAsFlow()
                    .flatMapConcat { it.message().stream().consumeAsFlow() }
                    .collect { outputMessage ->
                        fx {
                            val text = outputMessage
                                .content()
                                .mapNotNull { it.outputText().getOrNull() }
                                .joinToString { it.text() }

                            messages.add(OpenAiService.AIMessage(text, OpenAiService.AIMessageRole.ASSISTANT))
                        }
                    }
            } catch (e: Exception) {
                // Falls back to a fixed text when the exception has no message.
                fx { messages.add(OpenAiService.AIMessage(e.message ?: "Fehler bei der Verarbeitung", OpenAiService.AIMessageRole.ERROR)) }
            } finally {
                // Runs after both success and failure, which re-enables the button and the
                // shortcut.
                fx { runningProperty.value = false }
            }

            // Prints the elapsed time measured from the mark taken before the request.
            println("AI took ${mark.elapsedNow()}")
        }

    }

    override fun dispose() {
        // Cancels any request still in flight together with its pending UI updates.
        cancel()
    }
}

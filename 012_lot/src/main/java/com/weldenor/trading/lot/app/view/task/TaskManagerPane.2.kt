/*
 * Shows the tasks published by TaskManager as a list, with a detail pane for the selected one. A
 * coroutine on the JavaFX dispatcher collects TaskManager.tasks and passes each emission to
 * updateTaskList. updateTaskList hides terminal tasks unless the checkbox is ticked, replaces the
 * backing list, and reselects the previous task by id. ListView selection is copied into
 * selectedTaskProperty. Its listener clears the detail pane and rebuilds it with
 * populateDetailView. dispose cancels the pane's scope, which ends the collection.
 */
package com.weldenor.trading.lot.app.view.task

import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addListView
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addScrollPane
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.column
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.common.task.TaskManager
import com.weldenor.trading.lot.common.task.TaskSnapshot
import com.weldenor.trading.lot.common.task.TaskStateEnum

import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.geometry.Orientation
import javafx.scene.control.ListView
import javafx.scene.control.ProgressBar
import javafx.scene.control.SplitPane

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

import org.kordamp.ikonli.fontawesome6.FontAwesomeSolid
import org.kordamp.ikonli.javafx.FontIcon
import org.tbee.javafx.scene.layout.MigPane

/**
 * Task manager pane displaying a list of tasks on the left
 * and detailed information about the selected task on the right.
 */
class TaskManagerPane : MigPane("fill, ins 0"),
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default),
    CloseableView {

    /**
     * Bound both ways to the checkbox. While false, updateTaskList drops every snapshot whose
     * state is terminal.
     */
    private val showCompletedProperty = SimpleBooleanProperty(false)
    /**
     * Mirrors the ListView selection. It holds a snapshot, not a live task, so the detail pane
     * only changes when a different value lands here.
     */
    private val selectedTaskProperty = SimpleObjectProperty<TaskSnapshot?>()

    // Observable list backing the ListView
    private val tasksListProperty: ObservableList<TaskSnapshot> = FXCollections.observableArrayList()
    /**
     * Assigned once in init from addListView. updateTaskList reads its selection model, so it must
     * be set before the first emission is handled.
     */
    private val taskListView: ListView<TaskSnapshot>

    init {
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/detail.css")
        styleClass.add("detail")

        // Create split pane with task list on left and details on right
        val splitPane = SplitPane().apply {
            orientation = Orientation.HORIZONTAL
            // Starts the divider at 40% of the width, giving the list the smaller share.
            setDividerPositions(0.4)
        }

        // Left side - Task list
        val leftPane = MigPane("fill, ins 10", "[grow]", "[][grow]")

        leftPane.addCheckBox(null, null, "wrap") {
            i18nText("task.showCompleted.check")
            selectedProperty().bindBidirectional(showCompletedProperty)
        }

        // Each row's content comes from createTaskListCell, and a new graphic is built every time
        // a cell is updated.
        taskListView = leftPane.addListView(tasksListProperty, "grow, push") {
            column {
                onUpdateItem = { item, empty ->
                    if (!empty && item != null) {
                        graphic = createTaskListCell(item)
                    } else {
                        // Cells are reused by the ListView, so an empty cell must drop both
                        // graphic and text or it would keep showing a previous task.
                        graphic = null
                        text = null
                    }
                }
            }
            // Selection is copied rather than bound, so selectedTaskProperty can be read by the
            // detail listener without referencing the ListView.
            selectionModel.selectedItemProperty().addListener { _, _, newValue ->
                selectedTaskProperty.value = newValue
            }
        }

        // Right side - Task details
        val rightPane = MigPane("fill, ins 10", "[grow]", "")

        rightPane.addLabel(null, "wrap") {
            i18nText("task.details.heading")
            styleClass.add("heading1")
        }

        rightPane.addSeparator("growx, wrap")

        // Two columns, label then value; populateDetailView relies on this layout, with "wrap"
        // ending each pair.
        val detailContent = rightPane.addMigPane("fill, ins 0", "[][grow]", null, "grow, push") {}

        // Update detail view when selection changes
        selectedTaskProperty.addListener { _, _, newTask ->
            detailContent.children.clear()
            // With no selection the detail pane stays empty after the clear above.
            if (newTask != null) {
                populateDetailView(detailContent, newTask)
            }
        }

        splitPane.items.addAll(leftPane, rightPane)
        this.add(splitPane, "grow, push")

        // Follow task updates
        launch(Dispatchers.JavaFx) {
            // Collection runs on the JavaFX dispatcher, so the observable list and selection are
            // only touched on the FX thread. It keeps running until dispose cancels the scope.
            TaskManager.tasks.collect { snapshots ->
                updateTaskList(snapshots)
            }
        }

        // Handle toggle changes
        showCompletedProperty.addListener { _, _, _ ->
            launch(Dispatchers.JavaFx) {
                // Uses the flow's current value instead of waiting for the next emission, so
                // toggling the checkbox refilters at once.
                val currentSnapshots = TaskManager.tasks.value
                updateTaskList(currentSnapshots)
            }
        }
    }

    /**
     * Receives the full snapshot list; filtering happens here, never in TaskManager.
     */
    private fun updateTaskList(snapshots: List<TaskSnapshot>) {
        val currentList = if (showCompletedProperty.value) {
            snapshots
        } else {
            snapshots.filter { !it.state.isTerminal }
        }

        // Read before setAll, because replacing the items can drop or change the current
        // selection.
        val currentSelection = taskListView.selectionModel.selectedItem
        tasksListProperty.setAll(currentList)

        // Restore selection if the task still exists
        if (currentSelection != null) {
            // Matches by id, not by object, because the list now holds this emission's snapshots.
            // Selecting the new one lets the details follow the same task. A task that was
            // filtered out or removed leaves nothing selected.
            val restoredSelection = currentList.find { it.id == currentSelection.id }
            if (restoredSelection != null) {
                taskListView.selectionModel.select(restoredSelection)
            }
        }
    }

    /**
     * Builds one list row on a three-column grid: a fixed 24 px icon, growing name and status
     * text, and a fixed 80 px slot for progress or duration. There are two rows, with the name
     * above the status.
     */
    private fun createTaskListCell(task: TaskSnapshot): MigPane {
        return MigPane("ins 5", "[24!][grow][80!]", "[][]").apply {
            // State icon
            val stateIcon = when (task.state.status) {
                TaskStateEnum.INIT -> FontIcon(FontAwesomeSolid.CLOCK).apply { iconSize = 16 }
                TaskStateEnum.RUNNING -> FontIcon(FontAwesomeSolid.SPINNER).apply {
                    iconSize = 16
                    styleClass.add("spinning")
                }
                TaskStateEnum.FINISHED -> FontIcon(FontAwesomeSolid.CHECK_CIRCLE).apply {
                    iconSize = 16
                    styleClass.add("success-icon")
                }
                TaskStateEnum.CANCELLED -> FontIcon(FontAwesomeSolid.BAN).apply {
                    iconSize = 16
                    styleClass.add("warning-icon")
                }
                TaskStateEnum.FAILED -> FontIcon(FontAwesomeSolid.TIMES_CIRCLE).apply {
                    iconSize = 16
                    styleClass.add("error-icon")
                }
            }
            // Spans both rows so the icon sits beside the name and the status line.
            add(stateIcon, "cell 0 0 1 2, ay center")

            // Task name
            addLabel(task.name, "cell 1 0, growx") {
                styleClass.add("task-name")
            }

            // Status text
            val statusText = when (task.state.status) {
                TaskStateEnum.INIT -> taskString("task.status.waiting")
                // A running task shows its rendered info text when renderInfo yields non-null,
                // otherwise the generic running string.
                TaskStateEnum.RUNNING -> task.state.info.renderInfo() ?: taskString("task.status.running")
                TaskStateEnum.FINISHED -> taskString("task.status.finished")
                TaskStateEnum.CANCELLED -> taskString("task.status.cancelled")
                TaskStateEnum.FAILED -> taskString("task.status.failed")
            }
            addLabel(statusText, "cell 1 1, growx") {
                styleClass.add("task-status")
            }

            // Progress or duration
            val progress = task.state.progress
            // Progress is shown only while RUNNING and reported. Any other task with a duration
            // shows that instead, and the slot stays empty when both are absent.
            if (task.state.status == TaskStateEnum.RUNNING && progress != null) {
                val progressBar = ProgressBar(progress.toDouble()).apply {
                    prefWidth = 80.0
                }
                add(progressBar, "cell 2 0 1 2, ay center")
            } else if (task.state.duration != null) {
                addLabel(task.state.duration.formatDuration(), "cell 2 0 1 2, ay center") {
                    styleClass.add("task-duration")
                }
            }
        }
    }

    /**
     * Appends rows to a pane the caller has already cleared. Each pair is a label, then a value
     * that ends the row; calling it twice without clearing would duplicate every row.
     */
    private fun populateDetailView(pane: MigPane, task: TaskSnapshot) {
        pane.addLabel { i18nText("task.detail.name.label") }
        pane.addLabel(task.name, "wrap, growx")

        pane.addLabel { i18nText("task.detail.id.label") }
        pane.addLabel(task.id.value, "wrap, growx") {
            styleClass.add("monospace")
        }

        pane.addLabel { i18nText("task.detail.status.label") }
        pane.addLabel(task.state.status.name, "wrap, growx")

        pane.addLabel { i18nText("task.detail.lifecycle.label") }
        pane.addLabel(task.lifecycle.name, "wrap, growx")

        pane.addLabel { i18nText("task.detail.executionMode.label") }
        pane.addLabel(task.executionMode.toString(), "wrap, growx")

        pane.addLabel { i18nText("task.detail.priority.label") }
        pane.addLabel(task.priority.name, "wrap, growx")

        pane.addLabel { i18nText("task.detail.attempt.label") }
        pane.addLabel("${task.attempt} / ${task.maxAttempts}", "wrap, growx")

        // Timing, progress, info, error and details rows appear only when their field is non-null,
        // so the pane grows with what the snapshot carries.
        if (task.state.startedAt != null) {
            pane.addLabel { i18nText("task.detail.startedAt.label") }
            pane.addLabel(task.state.startedAt.toString(), "wrap, growx")
        }

        if (task.state.stoppedAt != null) {
            pane.addLabel { i18nText("task.detail.stoppedAt.label") }
            pane.addLabel(task.state.stoppedAt.toString(), "wrap, growx")
        }

        if (task.state.duration != null) {
            pane.addLabel { i18nText("task.detail.duration.label") }
            pane.addLabel(task.state.duration.formatDuration(), "wrap, growx")
        }

        val detailProgress = task.state.progress
        if (detailProgress != null) {
            pane.addLabel { i18nText("task.detail.progress.label") }
            val progressBar = ProgressBar(detailProgress.toDouble()).apply {
                prefWidth = 200.0
            }
            pane.add(progressBar, "wrap, growx")
        }

        if (task.state.info != null) {
            // From here the sections span both columns, so long text gets the full width instead
            // of the value column.
            pane.addSeparator("span 2, growx, wrap, gaptop 10")
            pane.addLabel(null, "span 2, wrap") { i18nText("task.detail.info.label") }
            pane.addLabel(task.state.info.renderInfo(), "span 2, wrap, growx") {
                isWrapText = true
            }
        }

        if (task.state.error != null) {
            pane.addSeparator("span 2, growx, wrap, gaptop 10")
            pane.addLabel(null, "span 2, wrap") {
                i18nText("task.detail.error.label")
                styleClass.add("error")
            }
            pane.addLabel(task.state.error, "span 2, wrap, growx") {
                styleClass.add("error")
                isWrapText = true
            }
        }

        if (task.state.details != null) {
            pane.addSeparator("span 2, growx, wrap, gaptop 10")
            pane.addLabel(null, "span 2, wrap") { i18nText("task.detail.details.label") }
            // "h 200!" fixes the height, so long details scroll inside this box instead of
            // stretching the pane.
            pane.addScrollPane("span 2, grow, push, h 200!") {
                content = pane.addLabel(task.state.details) {
                    styleClass.add("monospace")
                    isWrapText = true
                }
            }
        }

        // Cancel button for non-completed tasks
        if (!task.state.isTerminal) {
            // Terminal tasks get no cancel button; the check uses the same isTerminal flag as the
            // list filter.
            pane.addSeparator("span 2, growx, wrap, gaptop 10")
            pane.addButton(null, null, "span 2, wrap") {
                i18nText("task.cancelTask.button")
                graphic = FontIcon(FontAwesomeSolid.STOP)
                setOnAction {
                    // Cancels by the id captured from this snapshot, so it targets the task even
                    // after newer snapshots replace this one.
                    TaskManager.cancel(task.id)
                }
            }
        }

        // Add spacer to push content to top
        pane.addRegion("span 2, growy, pushy")
    }

    /**
     * Renders "-" for null. Under an hour uses whole units, e.g. 1h 2m 3s or 4m 5s; under a minute
     * adds millis padded to three digits, so 3 s 50 ms shows as "3.050s".
     */
    private fun Duration?.formatDuration(): String {
        if (this == null) return "-"

        // toComponents splits the duration into hours, minutes, seconds and nanoseconds.
        // Nanoseconds become whole milliseconds by integer division.
        return toComponents { hours, minutes, seconds, nanoseconds ->
            val millis = nanoseconds / 1_000_000
            when {
                // Zero parts in between are still printed, so one hour and five seconds gives "1h
                // 0m 5s". Milliseconds appear only below one minute: 65.5 s gives "1m 5s".
                hours > 0 -> "${hours}h ${minutes}m ${seconds}s"
                minutes > 0 -> "${minutes}m ${seconds}s"
                else -> "${seconds}.${millis.toString().padStart(3, '0')}s"
            }
        }
    }

    override fun dispose() {
        // Cancelling the scope stops the collector and any refresh still queued from the checkbox.
        // Until this is called, the pane keeps collecting task updates.
        cancel()
    }
}

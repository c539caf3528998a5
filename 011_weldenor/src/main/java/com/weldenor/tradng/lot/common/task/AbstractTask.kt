/*
 * Runs a unit of work as a coroutine in its own child job and shows its progress through JavaFX
 * properties. start() records the start time and launches two coroutines: a one-second ticker on
 * the JavaFX thread that keeps the live duration current, and execute() followed by onFinish().
 * The result is written back on the JavaFX thread as FINISHED, or as FAILED with error text.
 * stop() marks the task CANCELLED and cancels the scope, which ends both coroutines.
 */
package com.weldenor.tradng.lot.common.task

import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.beans.value.ObservableValue

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.javafx.JavaFx

/**
 * The scope's Job is a child of parentJob, so cancelling the parent cancels this task, while
 * cancelling the task leaves the parent running.
 */
abstract class AbstractTask(
    name: String,
    parentJob: Job,
    var onFinish: (suspend () -> Unit)? = null
): ITask, CoroutineScope by CoroutineScope(Job(parentJob))
{
    var nameProperty = SimpleStringProperty(name)

    val stateProperty = SimpleObjectProperty(TaskState.INITIALIZED)
    val infoProperty = SimpleStringProperty()
    val errorProperty = SimpleStringProperty()
    val detailsProperty = SimpleStringProperty()
    var startTimestampProperty = SimpleObjectProperty<Instant>()
    var stopTimestampProperty = SimpleObjectProperty<Instant>()
    private var currentTime = SimpleObjectProperty(Clock.System.now())

    val durationProperty: ObservableValue<Duration?>

    override val name: String
        get() = nameProperty.value

    override val state: TaskState
        get() = stateProperty.value

    override var info: String
        get() = infoProperty.value
        set(value) { infoProperty.value = value}

    override var error: String
        get() = errorProperty.value
        set(value) { errorProperty.value = value }

    override var details: String
        get() = detailsProperty.value
        set(value) { detailsProperty.value = value }

    override val startTimestamp: Instant
        get() = startTimestampProperty.value

    override val stopTimestamp: Instant
        get() = stopTimestampProperty.value

    override val duration: Duration
        get() = durationProperty.value!!

    init
    {
        // Elapsed time until stop, or until the current tick while still running
        durationProperty = Bindings.createObjectBinding(
            {
                // Until start() sets a start time, the binding holds null, so the duration getter
                // must not be read before then. Example: started at 10:00:00, last tick at
                // 10:00:07 and no stop yet gives 7 seconds.
                if (startTimestampProperty.value != null)
                {
                    val stop = stopTimestampProperty.value ?: currentTime.value
                    stop - startTimestampProperty.value
                }
                else
                    null
            },
            startTimestampProperty,
            stopTimestampProperty,
            currentTime)
    }

    override fun start(onError: (ITask, Throwable) -> Unit)
    {
        startTimestampProperty.set(Clock.System.now())
        stateProperty.set(TaskState.RUNNING)
        // Loops until the scope is cancelled, either by stop() or by the final cancel() below.
        launch(Dispatchers.JavaFx) {
            while (true) {
                currentTime.set(Clock.System.now())
                delay(1.seconds)
            }
        }
        // Neither this call nor the scope names a dispatcher, so the work runs on
        // Dispatchers.Default.
        launch {
            try {
                execute()

                // An exception thrown by onFinish() is caught below, so the task ends FAILED
                // rather than FINISHED.
                onFinish()

                withContext(Dispatchers.JavaFx) {
                    stateProperty.set(TaskState.FINISHED)
                    stopTimestampProperty.set(Clock.System.now())
                }
            } catch (e: Exception) {
                // A stop() or a cancelled parent ends the task as CANCELLED, not FAILED; a
                // cancellation from inside execute (such as a timeout) is still a failure.
                if (e is CancellationException && !isActive) throw e
                withContext(Dispatchers.JavaFx) {
                    error = e.message ?: "Unknown error"
                    details = e.stackTraceToString()

                    stopTimestampProperty.set(Clock.System.now())
                    stateProperty.set(TaskState.FAILED)
                }

                // Called after the state is FAILED, and outside the JavaFX context.
                onError(this@AbstractTask, e)
            }

            // Cancels the task's own scope once the work ends, which stops the ticker coroutine.
            this@AbstractTask.cancel()
        }
    }

    override fun stop()
    {

        stopTimestampProperty.set(Clock.System.now())
        // Set before cancelling, so when execute() sees the cancellation, the catch rethrows it
        // and the state stays CANCELLED.
        stateProperty.set(TaskState.CANCELLED)

        cancel()
    }

    protected suspend fun updateInfo(info: String)
    {
        withContext(Dispatchers.JavaFx) {
            infoProperty.set(info)
            // Refreshing the tick here makes the shown duration match the moment the info changed.
            currentTime.set(Clock.System.now())
        }
    }

    abstract suspend fun execute()

    open suspend fun onFinish()
    {
        onFinish?.invoke()
    }
}

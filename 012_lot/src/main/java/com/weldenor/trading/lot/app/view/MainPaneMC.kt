/*
 * Holds the node shown as main content, starting with a HomeView and replacing it with the node of
 * each SelectMenuItemEvent from EventManager; a CloseableView that gets replaced is disposed.
 */
package com.weldenor.trading.lot.app.view

import com.weldenor.trading.lot.app.event.SelectMenuItemEvent
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.beans.property.SimpleObjectProperty
import javafx.scene.Node
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * A SupervisorJob child of parentJob, so cancelling parentJob stops the event collector.
 */
internal class MainPaneMC(parentJob: Job) : CoroutineScope by CoroutineScope(
        SupervisorJob(parentJob) + Dispatchers.IO + catchWithLogging()
) {

    val contentProperty: SimpleObjectProperty<Node> = SimpleObjectProperty()

    init {
        // Set before the listener is attached, so this first value disposes nothing.
        contentProperty.value = HomeView()

        // Dispose outgoing CloseableView instances so they can release resources.
        contentProperty.addListener { _, oldValue, newValue ->
            if (oldValue == newValue) return@addListener
            (oldValue as? CloseableView)?.dispose()
        }

        launch {
            // Collected on the IO dispatcher; each write goes through fx, and other event types
            // are ignored.
            EventManager.events.collect { event ->
                when (event) {
                    is SelectMenuItemEvent -> fx { contentProperty.value = event.node }
                }
            }
        }
    }
}

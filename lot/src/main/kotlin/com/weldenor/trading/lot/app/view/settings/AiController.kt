package com.weldenor.trading.lot.app.view.settings

import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.mcp.McpService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Controller for the AI tab ([AiView]). Mirrors the state of the local MCP server
 * ([McpService]) into [state], starts and stops it, and keeps the MCP autostart preset,
 * which [save] writes to the [PreConfiguration].
 *
 * Runs its coroutines on [Dispatchers.Default]; cancelling parentJob stops them.
 */
internal class AiController(
    parentJob: Job,
) : CoroutineScope {
    /**
     * SupervisorJob: one failed launch does not cancel the others; cancelling parentJob stops them
     * all.
     */
    private val scope = CoroutineScope(SupervisorJob(parentJob) + Dispatchers.Default + catchWithLogging())
    override val coroutineContext get() = scope.coroutineContext

    /**
     * Starts from the stored preset, so the form opens unchanged and not dirty.
     */
    val state = MutableStateFlow(AiState(autostart = PreConfiguration.state.value.mcpAutostart))

    // The autostart value last saved; [dirty] compares against it.
    private val savedAutostart = MutableStateFlow(state.value.autostart)

    // True while the autostart preset differs from the saved one.
    val dirty: StateFlow<Boolean> =
        combine(state, savedAutostart) { s, saved -> s.autostart != saved }
            .stateIn(this, SharingStarted.Eagerly, false)

    init {
        // Running flag and last error follow the MCP server.
        launch {
            // Only running and error are taken over; an unsaved autostart edit is kept.
            McpService.state.collect { server -> state.update { it.copy(running = server.running, error = server.error) } }
        }
    }

    /**
     * Each set goes through state, so dirty is recomputed.
     */
    var autostart: Boolean get() = state.value.autostart; set(v) = state.update { it.copy(autostart = v) }

    fun start() {
        // Launched so the caller, such as the UI thread, does not wait for the server.
        launch { McpService.start() }
    }

    fun stop() {
        launch { McpService.stop() }
    }

    fun save() {
        val autostart = state.value.autostart
        // Writes the value read once above, so a change made meanwhile is not marked saved.
        PreConfiguration.save { it.copy(mcpAutostart = autostart) }
        // Updated only after the save, so dirty turns false once the preset is written.
        savedAutostart.value = autostart
    }

    /** Stops this controller's coroutines; the MCP server itself keeps running. */
    fun dispose() {
        // After this dirty and state stop following changes.
        scope.cancel()
    }
}

/*
 * Runs one MCP TCP server as a coroutine on the IO dispatcher and registers itself with the app
 * lifecycle, so shutdown calls close(). start() and stop() share a mutex and a single server job,
 * and they publish the running flag, start time and last error through a StateFlow. serve() builds
 * the request handler from the default tools, resources and instructions. It then runs until it is
 * cancelled or fails, and a failure is recorded in the state.
 */
package com.weldenor.trading.lot.mcp

import com.weldenor.trading.lot.app.lifecycle.AppLifecycle
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.lifecycle.AppCloseable
import com.weldenor.trading.lot.mcp.resource.defaultMcpResources
import com.weldenor.trading.lot.mcp.rpc.McpRequestHandler
import com.weldenor.trading.lot.mcp.tool.defaultMcpTools
import com.weldenor.trading.lot.mcp.transport.McpTcpServer

import java.util.concurrent.CancellationException

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import mu.KotlinLogging

object McpService : AppCloseable, CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO + catchWithLogging()) {

    data class McpServiceState(
        val running: Boolean = false,
        val startedAt: Instant? = null,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(McpServiceState())
    val state: StateFlow<McpServiceState> = _state

    private val mutex = Mutex()
    private var serverJob: Job? = null
    /**
     * This is read only when serve() builds the handler, so it must be set before start() to take
     * effect.
     */
    var serverVersion: String = "dev"

    private val logger = KotlinLogging.logger {}

    init {
        AppLifecycle.register(this)
    }

    suspend fun start() {
        mutex.withLock {
            // A repeated start is ignored while the job is alive. A job that has finished or
            // failed counts as stopped, so start relaunches it.
            if (serverJob?.isActive == true) return
            try {
                serverJob = launch { serve() }
                // launch returns at once, so running is set before the server binds. A later
                // failure is reported by serve() instead.
                _state.update { it.copy(running = true, startedAt = Clock.System.now(), error = null) }
                logger.info { "MCP-Dienst gestartet." }
            } catch (e: Exception) {
                serverJob = null
                _state.update { it.copy(running = false, startedAt = null, error = e.message ?: e::class.simpleName) }
                logger.warn(e) { "MCP-Dienst konnte nicht gestartet werden." }
            }
        }
    }

    suspend fun stop() = mutex.withLock { stopLocked() }

    // Must be called while holding [mutex]; keeps the last error in the state.
    private suspend fun stopLocked() {
        val job = serverJob ?: return
        serverJob = null
        // Joining waits for serve() to end, so a following start cannot overlap the old server.
        job.cancelAndJoin()
        _state.update { it.copy(running = false, startedAt = null) }
        logger.info { "MCP-Dienst gestoppt." }
    }

    private suspend fun serve() {
        try {
            McpTcpServer(
                McpRequestHandler(
                    tools = defaultMcpTools,
                    resources = defaultMcpResources,
                    instructions = defaultMcpInstructions,
                    serverVersion = serverVersion,
                ),
            ).serve()
        } catch (e: CancellationException) {
            // Cancellation from stop() is rethrown so it is not recorded as an error.
            throw e
        } catch (e: Exception) {
            logger.error(e) { "MCP-Dienst abgebrochen." }
            _state.update { it.copy(running = false, startedAt = null, error = e.message ?: e::class.simpleName) }
        }
    }

    override fun close() {
        // close() cannot suspend, so it blocks until stop completes. The scope is cancelled only
        // afterwards.
        runBlocking { stop() }
        cancel()
    }
}

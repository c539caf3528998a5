/*
 * Dispatches each incoming request to the first registered command whose canHandle accepts it.
 * Commands given to the constructor come first, followed by later registrations in the order they
 * were made.
 */
package com.weldenor.trading.ib.tws.server

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.test.server.command.TwsServerCommand
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.Flow

class ServerCommandRegistry(commands: List<TwsServerCommand<out TwsRequest>> = emptyList()) {

    /**
     * Copy-on-write lets register run while handle is iterating, and an iteration never sees a
     * half-added entry.
     */
    private val registered = CopyOnWriteArrayList<TwsServerCommand<out TwsRequest>>().also { it.addAll(commands) }

    fun register(command: TwsServerCommand<out TwsRequest>) = apply {
        registered.add(command)
    }

    fun registerAll(vararg commands: TwsServerCommand<out TwsRequest>) = apply {
        commands.forEach { register(it) }
    }

    /**
     * If several commands accept the same request, the earliest wins and the others are never
     * reached. With no match, error throws IllegalStateException naming the request class, instead
     * of returning an empty flow.
     */
    fun handle(request: TwsRequest, state: TwsCommunicationState): Flow<TwsResponse> {
        val command = registered.firstOrNull { it.canHandle(request) }
            ?: error("No TwsServerCommand registered for ${request::class.qualifiedName}")
        return command.handleUnsafe(request, state)
    }
}

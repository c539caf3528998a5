package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.command.TwsCommand

/**
 * Der Transport über eine Live-Verbindung; trägt die Generation der Socket-Verbindung.
 */
class TwsLiveConnectionTransport(

    private val con: TwsSocketConnection,

    override val state: com.weldenor.trading.ib.tws.api.TwsCommunicationState
) : com.weldenor.trading.ib.tws.api.TwsTransport {
    /**
     * Read once at construction, so a transport keeps the generation of the socket it was created
     * on.
     */
    override val generation: Int = con.generationTag

    override suspend fun <R> execute(cmd: TwsCommand<R>): R = con.executeCommand(cmd)

}

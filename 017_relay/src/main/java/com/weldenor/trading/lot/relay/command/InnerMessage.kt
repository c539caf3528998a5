package com.weldenor.trading.lot.relay.command

/**
 * Die eigentliche Nachricht zwischen App und Host — der Payload in einem
 * [com.weldenor.trading.lot.relay.protocol.RelayMsg.Data]-Frame.
 */
sealed interface InnerMessage {

    /** App → Host: führe das Verb aus. */
    data class Request(val request: CommandRequest) : InnerMessage

    /** Host → App: fertig, hier das Ergebnis. */
    data class Response(val response: CommandResponse) : InnerMessage

    /** Host → App: ungefragt gemeldetes Ereignis. */
    data class Event(val event: PushEvent) : InnerMessage

    /** App ↔ Host: Protokoll-Steuerung. */
    data class Sys(val sys: SysMessage) : InnerMessage
}

package com.weldenor.trading.lot.relay.channel

/** Kanal-Fehler. Jeder Verstoss tötet den Kanal (kill()). */
class ChannelException(message: String) : Exception(message)

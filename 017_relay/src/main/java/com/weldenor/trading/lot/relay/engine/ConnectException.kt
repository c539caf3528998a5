/*
 * Defines an exception type that carries only a message string.
 */
package com.weldenor.trading.lot.relay.engine

/**
 * Adds no fields and passes the message unchanged to Exception.
 */
class ConnectException(message: String) : Exception(message)

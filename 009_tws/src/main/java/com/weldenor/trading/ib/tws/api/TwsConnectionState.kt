/*
 * States of a TWS connection, including the two transitional states.
 */
package com.weldenor.trading.ib.tws.api

enum class TwsConnectionState {
    Disconnected, Connecting, Connected, Disconnecting
}

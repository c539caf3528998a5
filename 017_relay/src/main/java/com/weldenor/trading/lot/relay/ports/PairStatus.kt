/*
 * Two pair states, with PENDING_ACK declared before ACTIVE.
 */
package com.weldenor.trading.lot.relay.ports

enum class PairStatus { PENDING_ACK, ACTIVE }

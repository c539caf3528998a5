package com.weldenor.trading.common.contract

/** Older name of [TrackedOrders]: the orders placed (or found) with their states. */
typealias PlacedOrders = TrackedOrders

package com.weldenor.trading.lot.relay.ports

/**
 * Port interfaces for platform-specific functionality.
 */

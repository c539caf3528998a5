package com.weldenor.trading.lot.common.event

/**
 * Empty base marker interface for collecting all application event types.
 */
interface Event

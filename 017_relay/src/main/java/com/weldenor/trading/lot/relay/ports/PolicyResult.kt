package com.weldenor.trading.lot.relay.ports

/**
 * Result of a policy evaluation.
 */
enum class PolicyResult { NONE, ALLOWED, DENIED }

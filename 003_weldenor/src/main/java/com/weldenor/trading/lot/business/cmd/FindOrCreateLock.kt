package com.weldenor.trading.lot.business.cmd

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * One process-wide lock shared by every find-or-create command, so strategy and trade creation
 * also wait on each other.
 */
private val findOrCreateLock = ReentrantLock()

// serializes find-or-create commands so concurrent callers don't create duplicates
fun <T> withFindOrCreateLock(block: () -> T): T =
    findOrCreateLock.withLock(block)

package com.weldenor.trading.lot.common.task.impl

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Verwaltet Mutexes für Mutual Exclusion zwischen Tasks.
 *
 */
class MutexManager {

    /**
     * Map von Mutex-Namen zu ihren Locks
     */
    private val mutexes = ConcurrentHashMap<String, Mutex>()

    /**
     * Führt einen Block aus, der durch den angegebenen Mutex geschützt ist.
     * Falls mutex null ist, wird der Block ohne Sperre ausgeführt.
     *
     * @param mutex Der Name des Mutex (oder null für keine Sperre)
     * @param block Der auszuführende Code-Block
     * @return Das Ergebnis des Blocks
     */
    suspend fun <T> withMutex(mutex: String?, block: suspend () -> T): T {
        return if (mutex != null) {
            // getOrPut on ConcurrentHashMap creates at most one Mutex per name, so all tasks
            // naming the same mutex wait on the same lock.
            val lock = mutexes.getOrPut(mutex) { Mutex() }
            // Kotlin's Mutex is not reentrant: a block that asks for the same name again suspends
            // forever.
            lock.withLock {
                block()
            }
        } else {
            block()
        }
    }

    /**
     * Räumt einen Mutex auf.
     */
    fun cleanup(mutex: String) {
        // A task still waiting on the removed lock keeps it, while the next call gets a fresh
        // Mutex, so the two no longer exclude each other.
        mutexes.remove(mutex)
    }

    /**
     * Löscht alle Mutexes.
     */
    fun clear() {
        mutexes.clear()
    }
}

/*
 * Serializes suspending work per token: callers with the same token share one coroutine Mutex,
 * while different tokens run independently. A per-token reference count lets the map drop an entry
 * once its last caller finishes.
 */
package com.weldenor.trading.lot.ib.flex

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Ensure Mutex is mapped only to up to 1 Token
 */
object FlexDownloadMutex {
    private val mutableMap = mutableMapOf<String, Pair<Mutex, Int>>()

    suspend fun <T> runWithLock(token: String, block: suspend () -> T): T {
        val mutex: Mutex
        synchronized(this) {
            val pair = mutableMap[token] ?: Pair(Mutex(), 0)
            mutableMap[token] = Pair(pair.first, pair.second + 1)
            mutex = pair.first
        }
        try {
            return mutex.withLock {
                block()
            }
        } finally {
            synchronized(this) {
                val pair = mutableMap[token] ?: throw IllegalStateException("illegal state")
                // A count of 1 means this caller is the last user, so the entry is removed rather
                // than decremented.
                if (pair.second == 1) {
                    mutableMap.remove(token)
                } else {
                    mutableMap[token] = Pair(pair.first, pair.second - 1)
                }
            }
        }
    }
}

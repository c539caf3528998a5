/*
 * Sealed, so an exhaustive when covers InMemory and Persistent(directory).
 */
package com.weldenor.trading.ib.tws.contract.cache

sealed interface CachePolicy {

    data object InMemory : CachePolicy

    data class Persistent(val directory: String) : CachePolicy
}

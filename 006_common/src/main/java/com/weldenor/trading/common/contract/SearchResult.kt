/*
 * Pairs a flow of results with an expected count, so callers can transform the flow while the
 * count is carried over unchanged.
 */
package com.weldenor.trading.common.contract

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map

data class SearchResult<T: Any>(
    val totalExpected: Int,
    val results: Flow<T>
) {
    companion object {
        fun <T: Any> fromList(list: List<T>) = SearchResult(list.size, list.asFlow())
        fun <T: Any> empty() = SearchResult(0, emptyFlow<T>())
    }

    fun <R: Any> map(transform: (T) -> R) = SearchResult(totalExpected, results.map(transform))
    /**
     * The count is copied, not recomputed, so after filtering it can be larger than the number of
     * items the flow emits.
     */
    inline fun <reified R: Any> filterIsInstance() = SearchResult(totalExpected, results.filterIsInstance<R>())
}

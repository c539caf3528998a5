package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.AccountKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [upstream] のアカウントキーから `true: 未選択 / false: 選択済み` の Flow を組み立てる。
 */
class NoAccountKeyFlow(private val upstream: Flow<AccountKey?>) : Flow<Boolean> {
    /**
     * One Boolean is emitted per upstream key, so a repeated key emits a repeated value; no
     * deduplication happens here.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { key -> collector.emit(key == null) }
    }
}

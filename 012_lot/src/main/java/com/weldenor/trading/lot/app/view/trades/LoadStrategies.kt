/*
 * Reads every strategy row through its query bean, unfiltered and unsorted.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.query.QStrategyDB

internal fun loadStrategies(): List<StrategyDB> = QStrategyDB().findList()

/*
 * Queries non-archived strategies sorted by name and maps each to a StrategyChoice holding uuid
 * and name.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.entity.query.QStrategyDB

internal fun loadStrategyChoices(): List<StrategyChoice> = QStrategyDB()
    .archived.isFalse()
    .orderBy().name.asc()
    .findList()
    .map { StrategyChoice(it.uuid, it.name) }

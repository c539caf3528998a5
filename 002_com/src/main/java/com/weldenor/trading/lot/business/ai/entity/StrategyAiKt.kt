/*
 * Maps a database strategy onto StrategyAi: the id becomes a string, name fills bezeichnung, and
 * archived fills archiviert.
 */
@file:JvmName("StrategyAiKt")

package com.weldenor.trading.lot.business.ai.entity

import com.weldenor.trading.lot.business.entity.StrategyDB

fun StrategyDB.toAi(): StrategyAi {
    return StrategyAi(
        uuid = this.id.toString(),
        bezeichnung = this.name,
        archiviert = this.archived,
    )
}

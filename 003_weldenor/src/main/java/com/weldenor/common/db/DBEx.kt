/*
 * Saves only the non-null arguments in one Ebean DB.saveAll call.
 */
package com.weldenor.common.db

import io.ebean.DB

object DBEx {
    fun saveAllNotNull(vararg entities: Any?) {
        DB.saveAll(*entities.filterNotNull().toTypedArray())
    }
}

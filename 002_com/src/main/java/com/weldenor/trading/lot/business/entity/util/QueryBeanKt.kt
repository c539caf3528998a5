/*
 * Gives typed query beans a finder that returns null when no row matches.
 */
package com.weldenor.trading.lot.business.entity.util

import io.ebean.typequery.QueryBean

fun <T, Q : QueryBean<T, Q>> QueryBean<T, Q>.findOneOrNull(): T? {
    return findOneOrEmpty().orElse(null)
}

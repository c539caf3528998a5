/*
 * Runs a typed query for one row, giving null when none matches.
 */
package com.weldenor.common.entity

import io.ebean.typequery.QueryBean

fun <T : Any, R : QueryBean<T, R>> QueryBean<T, R>.findOneOrNull(): T? = findOneOrEmpty().orElse(null)

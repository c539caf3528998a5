/*
 * A serializable pair of a group's name and its uuid.
 */
package com.weldenor.trading.optionstrat.http

import kotlinx.serialization.Serializable

@Serializable
data class Group(val name: String, val uuid: String)

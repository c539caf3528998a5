/*
 * Serializable error payload whose msg defaults to null and may be absent.
 */
package com.weldenor.trading.lot.relay.command

import kotlinx.serialization.Serializable

@Serializable
data class CommandError(val code: String, val msg: String? = null)

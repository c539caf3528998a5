/*
 * Signals a failure with only a message; no cause is attached.
 */
package com.weldenor.trading.lot.mcp.data

class McpToolException(message: String) : Exception(message)

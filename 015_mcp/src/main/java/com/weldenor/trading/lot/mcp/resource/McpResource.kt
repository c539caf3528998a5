package com.weldenor.trading.lot.mcp.resource

/**
 * A read-only text reference such as documentation or a grammar.
 * It is read, not observed.
 */
interface McpResource {
    /** `lot://reference/…` */
    val uri: String

    /** Short, stable name (`symbol-notation`) — derives the tool name. */
    val name: String

    /** When to read this. */
    val description: String

    /**
     * Declared by each resource; both defaults use text/markdown.
     */
    val mimeType: String

    /** Tool name derived from [name]. */
    val toolName: String get() = "lot_reference_${name.replace('-', '_')}"

    /** Returns the text content. */
    suspend fun read(): String
}

package com.weldenor.trading.lot.mcp.resource

/**
 * A resource whose text is loaded once from the classpath.
 *
 * @param path Classpath path of the text file.
 */
class ClasspathTextResource(
    override val uri: String,
    override val name: String,
    override val description: String,
    override val mimeType: String,
    private val path: String,
) : McpResource {

    /**
     * Loaded on first read and kept for the object's lifetime; a missing file fails with an error
     * then, not at construction, and a failed load is retried on the next read.
     */
    private val text: String by lazy {
        javaClass.classLoader.getResourceAsStream(path)
            ?.use { it.readBytes().decodeToString() }
            ?: error("Ressource '$path' fehlt im Klassenpfad.")
    }

    override suspend fun read() = text
}

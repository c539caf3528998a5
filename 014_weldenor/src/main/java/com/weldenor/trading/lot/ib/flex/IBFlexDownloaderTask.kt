/*
 * Downloads a Flex query result as an XML string while holding a lock keyed by the token. It then
 * writes the string to a new temporary file and stores that path in file.
 */
package com.weldenor.trading.lot.ib.flex

import com.weldenor.tradng.lot.common.task.AbstractTask
import com.weldenor.tradng.lot.common.task.TaskMode

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.Job

class IBFlexDownloaderTask(
    caption: String,
    val  token: String,
    val query: String,
    parentJob: Job
) : AbstractTask(caption, parentJob) {

    /**
     * Assigned only after the download and write succeed. Reading it before execute finishes
     * throws UninitializedPropertyAccessException.
     */
    lateinit var file: Path

    override suspend fun execute() {
        setInfo("Warte auf Flex Download")
        val xmlAsString = FlexDownloadMutex.runWithLock(token) {
            val downloader = FlexDownloader(token, query)
            downloader.download()
        }
        file = Files.createTempFile("flex-query", ".xml")
        file.toFile().writeText(xmlAsString)
        setInfo("Download Flex Query abgeschlossen.")
    }

    override fun getMode(): TaskMode {
        return TaskMode.BACKGROUND
    }
}

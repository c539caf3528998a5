/*
 * Runs a queued background task that parses a Flex activity XML file and imports it for one user.
 * Parsing finishes before the transaction opens. The import runs inside collectEvents, and commit
 * is reached only after FlexActivityImport returns without throwing.
 */
package com.weldenor.trading.lot.ib.flex.activity.importer

import com.weldenor.trading.lot.business.entity.UserDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.ib.flex.activity.ActivityXmlParser
import com.weldenor.tradng.lot.common.task.AbstractTask
import com.weldenor.tradng.lot.common.task.TaskMode

import io.ebean.DB

import java.nio.file.Path
import kotlin.io.path.newInputStream

import kotlinx.coroutines.Job

class IBFlexActivityImporterTask(
    val file : Path,
    val user : UserDB,
    parentJob : Job
) : AbstractTask("IB Flex Activity importieren", parentJob) {
    override suspend fun execute() {
        setInfo("Parse Flex Query...")
        // use closes the file stream once parsing returns or fails.
        val response = file.newInputStream().use { ActivityXmlParser.parse(it, true) }

        setInfo("Importiere FlexQuery...")
        collectEvents {
            DB.beginTransaction().use { transaction ->
                FlexActivityImport(user, response).execute(this)
                transaction.commit()
            }
        }
        setInfo("Flex erfolgreich importiert.")
    }

    override fun getMode(): TaskMode = TaskMode.BACKGROUND_QUEUED
}

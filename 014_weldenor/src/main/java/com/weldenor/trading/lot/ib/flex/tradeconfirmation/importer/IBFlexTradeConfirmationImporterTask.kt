/*
 * Runs as a queued background task that imports one IB flex trade-confirmation XML file for a
 * given user. It parses the whole file up front, then performs the complete import inside a single
 * database transaction while collecting the events the importers emit. Progress is reported
 * through setInfo between the steps.
 */
package com.weldenor.trading.lot.ib.flex.tradeconfirmation.importer

import com.weldenor.trading.lot.business.entity.UserDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.ib.flex.tradeconfirmation.TradeConfirmationXmlParser
import com.weldenor.trading.lot.ib.flex.tradeconfirmation.xml.FlexQueryResponse
import com.weldenor.tradng.lot.common.task.AbstractTask
import com.weldenor.tradng.lot.common.task.TaskMode

import io.ebean.DB

import java.nio.file.Path

import kotlin.io.path.inputStream

import kotlinx.coroutines.Job

class IBFlexTradeConfirmationImporterTask(
    val file: Path,
    val user: UserDB,
    parentJob: Job
) : AbstractTask("IB Flex Trade-Confirmation importieren", parentJob) {

    override val mode: TaskMode
        get() = TaskMode.BACKGROUND_QUEUED

    override suspend fun execute() {

        setInfo("Parse Flex Query...")
        // The stream is closed by use even when parsing throws.
        val flexQueryResponse: FlexQueryResponse = file.inputStream().use {
            TradeConfirmationXmlParser.parse(it, true)
        }

        setInfo("Importiere FlexQuery...")
        DB.beginTransaction().use { txn ->
            collectEvents {
                FlexTradeConfirmationImport(user, flexQueryResponse).execute(this)
            }
            // Commit is reached only if the whole import returns without throwing, so a failing
            // trade leaves nothing from the file committed.
            txn.commit()
        }

        setInfo("Flex erfolgreich importiert.")
    }

}

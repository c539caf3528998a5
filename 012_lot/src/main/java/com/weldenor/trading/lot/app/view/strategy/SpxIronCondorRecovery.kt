/*
 * Resumes monitoring of a stored SPX iron condor position, or closes out a stale one. It loads the
 * open position from the journal and compares its date with today's date in New York. A position
 * from another day gets an abort row appended to the journal and is then cleared. A position from
 * today is handed to a new resume task, unless an unfinished task of that type is already present.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.today
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.relay.SpxIronCondorDefaultsStore
import com.weldenor.trading.lot.business.strategy.SpxIronCondorJournal
import com.weldenor.trading.lot.business.strategy.SpxIronCondorJournalEntry
import com.weldenor.trading.lot.business.strategy.SpxIronCondorSettings
import com.weldenor.trading.lot.business.strategy.SpxIronCondorTask
import com.weldenor.trading.lot.common.task.TaskManager
import mu.KotlinLogging

/**
 * Offene SPX-Iron-Condor-Position von heute fortführen (Überwachung wieder aufnehmen).
 * Positionen eines anderen Handelstags werden nicht weitergeführt — für sie wird eine
 * Journalzeile nachgetragen und die gespeicherte Position gelöscht.
 */
object SpxIronCondorRecovery {
	private val logger = KotlinLogging.logger { }

	fun resumeIfOpen() {
		val journal = SpxIronCondorJournal()
		// With no stored open position there is nothing to recover, so the call ends here.
		val position = journal.loadOpenPosition() ?: return

		// The check compares text, so position.date must be stored in the same format this
		// toString produces.
		val todayNy = today(newYorkTimezone).toString()
		if(position.date != todayNy) {
			logger.warn { "SPX Iron Condor: gespeicherte Position vom ${position.date} gefunden — Settlement liegt zurück, Journalzeile wird nachgetragen" }
			// The row keeps the signal and fill data but leaves strikes, exit time, exit price and
			// P&L empty, because no exit was observed; exitReason marks the abort.
			journal.append(
				SpxIronCondorJournalEntry(
					date = position.date,
					signalTrade = true,
					netRank = position.signalNetRank,
					hhiRank = position.signalHhiRank,
					spot1030 = position.spot1030,
					shortPut = null,
					longPut = null,
					shortCall = null,
					longCall = null,
					deltaPut = position.deltaPut,
					deltaCall = position.deltaCall,
					midAtEntry = position.midAtEntry,
					fillCredit = position.fillCredit,
					fillTime = position.fillTime,
					slippageVsMid = position.slippageVsMid,
					stopLevel = position.stopLevel,
					exitReason = "Abort:RestartAfterSettlement",
					exitTime = null,
					exitPrice = null,
					pnlPerContract = null,
					contracts = position.contracts,
					pnlTotal = null,
					maxAdverseComboMid = position.maxAdverseCloseCost,
					tradeUuid = position.tradeUuid
				)
			)
			// Clearing happens only after the row is appended, so the stale position is recorded
			// before it is dropped.
			journal.clearOpenPosition()
			return
		}

		// Any unfinished SpxIronCondorTask blocks the resume, even one not tied to this position,
		// so two monitors never run side by side.
		val alreadyRunning = TaskManager.tasks.value.any {
			it.type == SpxIronCondorTask::class.qualifiedName && !it.state.isTerminal
		}
		if(alreadyRunning) return

		logger.warn { "SPX Iron Condor: offene Position von heute gefunden (Credit ${position.fillCredit}, Stop ${position.stopLevel}) — Überwachung wird fortgesetzt" }
		// Only the stored quantity is taken from the defaults, falling back to 1 contract when
		// none are saved; all other settings keep their defaults.
		val defaults = SpxIronCondorDefaultsStore.load()
		// The resumed task always uses transmit = true, whatever the screen's transmit flag says.
		TaskManager.submit(
			SpxIronCondorTask(
				mode = SpxIronCondorTask.Mode.Resume(position),
				account = AccountKey(position.account),
				desks = ConnectionManager.desks,
				transmit = true,
				settings = SpxIronCondorSettings(
					contracts = defaults?.quantity ?: 1,
				),
			)
		)
	}
}

package com.weldenor.trading.lot.business.pnl.service.period

import com.weldenor.trading.lot.business.pnl.service.period.PeriodPnlEngine.Revisions

/** Bündelt Revision, aktuellen Wert und die zum aktuellen Zeitpunkt aufgelösten Periodengrenzen. */
internal fun pipelineStep(
    engine: PeriodPnlEngine,
    period: PnlPeriod,
    rev: Revisions,
    cur: String,
): Triple<Revisions, String, PnlPeriodBounds> = Triple(rev, cur, period.resolve(engine.now()))

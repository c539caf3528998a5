/*
 * Provides P&L results through a single process-wide object whose coroutine scope runs on the
 * default dispatcher under a supervisor job, and registers with the app lifecycle when first
 * accessed. The object builds an open-position book tied to this scope and an engine reading that
 * book. It passes snapshot and observe calls on to the engine. Closing cancels the scope.
 */
package com.weldenor.trading.lot.business.pnl.service

import com.weldenor.trading.lot.app.lifecycle.AppLifecycle
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.common.lifecycle.AppCloseable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Entry point for P&L calculation: owns the open-position book and the engine that
 * produces [PnlResult]s from it.
 */
object PnlService : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default), AppCloseable {

    init { AppLifecycle.register(this) }

    /**
     * Must be initialised before the engine, which receives this book when it is constructed.
     */
    val book: OpenPositionBook = OpenPositionBook(this)

    private val engine: PnlEngine = PnlEngine(book)

    fun systemCurrency(): String = PreConfiguration.state.value.systemCurrency

    suspend fun snapshot(query: PnlQuery, currency: String = systemCurrency()): PnlResult =
        engine.snapshot(query, currency)

    /**
     * Runs in the caller's scope, not the service's, so the returned state lasts only as long as
     * the caller's scope.
     */
    fun CoroutineScope.observe(query: PnlQuery, currency: StateFlow<String>): StateFlow<PnlResult> =
        engine.observe(this, query, currency)

    fun resultFlow(query: PnlQuery, currency: StateFlow<String>): Flow<PnlResult> =
        engine.resultFlow(query, currency)

    override fun close() {
        // Cancels the whole scope, so coroutines launched in it stop, including any the book
        // started.
        cancel()
    }
}

package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/** Zustand eines Checklisten-Schritts. */
@Serializable
enum class RemoteStepState { UNCHECKED, SUCCESS, WARNING, ERROR }

/** Lebenszyklus eines Aktien-Trades der Opening-Stock-Strategie. */
@Serializable
enum class RemoteStockTradeStatus { PLANNED, SKIPPED, PLACED, FILLED, REJECTED, CLOSED }

/** Herkunft eines Kurses, von frisch nach schlecht geordnet ([NONE] = kein Kurs). */
@Serializable
enum class PriceSourceWire { LIVE, DELAYED, CLOSED, NONE }

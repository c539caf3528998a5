package com.weldenor.trading.lot.relay.ports

/** Ergebnis des Bestätigungs-Gates. */
enum class ConfirmResult { NONE, DIALOG, ARMED, DENIED }

package com.weldenor.trading.lot.app.view.common

import kotlinx.datetime.format.MonthNames

/**
 * Deutsche Kurzformen der Monatsnamen.
 */
val GERMAN_SHORT_MONTHS = MonthNames(
    listOf("Jan", "Feb", "Mär", "Apr", "Mai", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Dez")
)

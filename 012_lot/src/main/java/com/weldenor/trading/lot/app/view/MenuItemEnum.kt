/*
 * Enumerates the selectable menu entries, from HOME to SETTINGS; MenuState keys its Label map and
 * its current selection by these constants.
 */
package com.weldenor.trading.lot.app.view

/**
 * Constant order fixes each ordinal and the order values() returns, so inserting or reordering
 * entries changes both.
 */
enum class MenuItemEnum {
    HOME,
    ARGON_ZERO_DTE_OPENING_PUT,
    ARGON_ZERO_DTE_OPENING_PUT_IWM,
    ARGON_ZERO_DTE_CLOSING_PUT,
    ARGON_SPX_IRON_CONDOR,
    ARGON_FOUR_DTE_WEEKLY,
    ARGON_FOURTYFIVE_DTE_STRANGLE,
    ARGON_INCOME_TRADE,
    ARGON_FIBONACCI,
    ARGON_SMART_ENTRY_OPTIONS,
    ARGON_MMS,
    CARBON_ZUORDNUNG,
    CARBON_TRADES_REPORT,
    CARBON_STRATEGIES,
    CARBON_ACCOUNTS,
    CARBON_POSITIONS,
    TITAN,
    TITAN_SMART_ENTRY_EQUITY,
    TITAN_OPENING_STOCK,
    SANDBOX_OPTION_OMEGA,
    SANDBOX_MT5,
    SANDBOX_IWM,
    SANDBOX_MAGIC_MAHOMES,
    ARGON_PRE_EARNINGS,
    SANDBOX_ORDERS,
    SANDBOX_EARNINGS_VOLA_EDGE,
    SANDBOX_AI,
    SANDBOX_TOOLS,
    SANDBOX_DAY_TRADING,
    TASKS,
    SETTINGS
}

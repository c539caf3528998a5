package com.weldenor.trading.common.contract

/**
 * Einzelne Capabilities eines ContractCatalogs.
 */
enum class CatalogCapability {
    /**
     * Session vs. Outside-RTH pro Kurs unterscheidbar.
     */
    MARKET_SESSION,

    /** ISIN-Erkennung für Equities. */
    EQUITY_ISIN,

    /**
     * Futures capabilities: contracts, last trading date, family multiplier and continuous future.
     */
    FUTURE_CONTRACTS,
    FUTURE_LAST_TRADING_DATE,
    FUTURE_FAMILY_MULTIPLIER,
    CONTINUOUS_FUTURE,

    /**
     * Option capabilities: strikes, trading classes, expirations and option contracts.
     */
    OPTION_STRIKES,
    OPTION_TRADING_CLASSES,
    OPTION_EXPIRATIONS,
    OPTIONS,

    /**
     * Instrument details: tick size, option multiplier and long name.
     */
    TICK_SIZE,
    OPTION_MULTIPLIER,
    LONG_NAME,

    /**
     * Freitext-Namenssuche ohne vollständige Contract-Spec.
     */
    SEARCH_UNDERLYINGS,
}

/*
 * Enumerates product and feature entries, each paired with the productKey string that identifies
 * it. Entries prefixed PRODUCT_ and FEATURE_ share one enum type.
 */
package com.weldenor.trading.lot.app.license

enum class LicenseConst(val productKey:String) {
    PRODUCT_ARGON_0DTE_OPENING_PUT_20      ("ARGON_0DTE_OPENING_PUT"),
    PRODUCT_ARGON_4DTE_WEEKLY              ("ARGON_4DTE_WEEKLY"),
    PRODUCT_ARGON_45DTE_STRANGLE           ("ARGON_45DTE_STRANGLE"),
    PRODUCT_ARGON_SMART_ENTRY              ("ARGON_SMART_ENTRY"),
    PRODUCT_ARGON_FIBONACCI                ("ARGON_FIBONACCI"),

    PRODUCT_ARGON_INCOME_TRADE             ("ARGON_INCOME_TRADE"),
    PRODUCT_CARBON_TOOLING                 ("CARBON_TOOLING"),
    /**
     * This key differs from the constant name, as do the keys for PRODUCT_TITAN and FEATURE_DEV,
     * so matching by name() would miss these entries; compare against productKey instead.
     */
    PRODUCT_CARBON_OPTION_VIEWER           ("CARBON_POSITIONS"),
    PRODUCT_TITAN                          ("TITAN_CH"),
    PRODUCT_LOT_EARNING_VOLA_EDGE          ("LOT_EARNING_VOLA_EDGE"),
    FEATURE_AI                             ("FEATURE_AI"),
    FEATURE_IGNORE_PRECONDITION            ("FEATURE_IGNORE_PRECONDITION"),
    FEATURE_DEV                            ("DEV")
}

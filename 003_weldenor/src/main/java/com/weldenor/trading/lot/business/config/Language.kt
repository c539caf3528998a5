package com.weldenor.trading.lot.business.config

import java.util.Locale

/**
 * Die von uns unterstützten UI-Sprachen. System-Locales außerhalb dieser
 * Menge werden auf Englisch abgebildet.
 */
enum class Language(val locale: Locale) {
    GERMAN(Locale.GERMAN),
    ENGLISH(Locale.ENGLISH);

    companion object {
        /**
         * Only the language subtag is compared, so regional variants such as de-AT or de-CH also
         * map to GERMAN.
         */
        fun fromLocale(locale: Locale): Language =
            if (locale.language == "de") GERMAN else ENGLISH
    }
}

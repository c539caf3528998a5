package com.weldenor.trading.lot.app.releasenote

import com.weldenor.trading.lot.app.i18n.I18n
import java.util.Locale
import javafx.beans.binding.StringBinding
import kotlinx.serialization.Serializable

@Serializable
data class LocalizedText(
    val en: String,
    val de: String? = null
) {
    /** Resolve the text for the given [locale], falling back to English. */
    fun resolve(locale: Locale): String =
        if (locale.language == Locale.GERMAN.language && de != null) de else en

    /** Observable access following the app's active language. Bind with [javafx.beans.property.StringProperty.bind]. */
    fun binding(): StringBinding = object : StringBinding() {
        init {
            // Registering the locale property invalidates this binding on every language switch,
            // so bound labels recompute without manual listeners.
            bind(I18n.localeProperty)
        }

        // Only German has a dedicated translation; every other locale, or a missing de, yields en.
        override fun computeValue(): String = resolve(I18n.localeProperty.value)
    }
}

package app.locale

import java.util.Locale

/** Обёртка над Locale, сравниваемая и хешируемая по языковому тегу. */
class LocaleKey(val locale: Locale) {
    /**
     * Equality and hash both use the language tag, so keys built from different Locale objects
     * match in maps.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is LocaleKey) return false
        return locale.toLanguageTag() == other.locale.toLanguageTag()
    }
    override fun hashCode(): Int = locale.toLanguageTag().hashCode()
    override fun toString(): String = locale.toLanguageTag()
}

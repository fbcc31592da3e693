/*
 * Loads each language's wording from packaged properties files, caches the result per tag, and
 * serves strings and plurals through ProductText.Resolver. Keys are prefixed: s. for plain text,
 * p.key.category for plural forms, f.key for a per-key flag that turns formatting off. A missing
 * key falls back to Polish and then fails. install registers one instance as the active resolver.
 */
package pl.aldemex.desktop

import pl.aldemex.sip.product.ProductLanguage
import pl.aldemex.sip.product.ProductText
import java.util.Locale
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

/** Reads packaged desktop wording, falling back to Polish for missing entries. */
class DesktopText private constructor(
    /** Normalized language tag such as `en`, `pt-BR`, or `zh-CN`. */
    val languageTag: String,
    private val values: Properties,
    private val polish: Properties,
) : ProductText.Resolver {
    override fun locale(): Locale = Locale.forLanguageTag(languageTag)

    override fun get(key: String, vararg arguments: Any): String =
        format(key, required("s.$key"), arguments)

    /**
     * Resolves the plural pattern for [count], trying the exact category before
     * `other` and the Polish fallback.
     */
    override fun quantity(key: String, count: Int, vararg arguments: Any): String {
        // The category comes from this instance's language, so the Polish lookup below may ask for
        // a category Polish never uses. In that case it falls through to the other form, checked
        // here first and then in Polish.
        val category = pluralCategory(languageTag, count)
        val pattern = values.getProperty("p.$key.$category")
            ?: values.getProperty("p.$key.other")
            ?: polish.getProperty("p.$key.$category")
            ?: required("p.$key.other")
        return format(key, pattern, arguments)
    }

    private fun required(key: String): String =
        values.getProperty(key)
            ?: polish.getProperty(key)
            ?: error("Missing product resource: $key")

    /**
     * The f. flag is only read when arguments are given, but then it must exist in one of the two
     * languages. A value of false returns the pattern unformatted, so its % signs stay literal.
     */
    private fun format(key: String, pattern: String, arguments: Array<out Any>): String =
        if (arguments.isEmpty() || required("f.$key") == "false") pattern
        else String.format(locale(), pattern, *arguments)

    companion object {
        val languages: Map<String, String> = ProductLanguage.supported

        fun normalizeTag(tag: String?): String = ProductLanguage.normalizeTag(tag)

        /** Installs the packaged product wording as the active text resolver. */
        fun install(languageTag: String = "pl"): DesktopText = forLanguage(languageTag).also {
            ProductText.install(it)
        }

        fun forLanguage(languageTag: String): DesktopText {
            val normalized = normalizeTag(languageTag)
            // Polish is read even when the tag is pl. The cache then hands back the same
            // Properties object for both.
            return DesktopText(
                languageTag = normalized,
                values = read(normalized),
                polish = read("pl"),
            )
        }

        // Shared by every instance and keyed by the tag passed to read. A failed load throws
        // inside computeIfAbsent, so nothing is stored and the next call retries.
        private val cache = ConcurrentHashMap<String, Properties>()

        private fun read(languageTag: String): Properties = cache.computeIfAbsent(languageTag) {
            /*
             * Product wording is loaded first; the optional desktop resource
             * for the same tag overrides or extends it.
             */
            val stream = DesktopText::class.java.getResourceAsStream("/product-text/$languageTag.properties")
                ?: error("Missing packaged product language: $languageTag")
            Properties().also { properties ->
                stream.reader(Charsets.UTF_8).use { reader -> properties.load(reader) }
                // Loaded after the product file, so a key present in both takes the desktop value.
                val desktopOverrides = DesktopText::class.java
                    .getResourceAsStream("/desktop-text/$languageTag.properties")
                if (desktopOverrides != null) {
                    desktopOverrides.reader(Charsets.UTF_8).use { reader ->
                        properties.load(reader)
                    }
                }
            }
        }

        internal fun pluralCategory(tag: String, count: Int): String {
            // Widening to Long before abs keeps Int.MIN_VALUE from staying negative.
            val value = kotlin.math.abs(count.toLong())
            val mod10 = value % 10L
            val mod100 = value % 100L
            return when (normalizeTag(tag)) {
                "pl" -> when {
                    value == 1L -> "one"
                    // For example, 22 gives few, while 12 and 25 give many.
                    mod10 in 2L..4L && mod100 !in 12L..14L -> "few"
                    else -> "many"
                }
                "uk" -> when {
                    // For example, 21 gives one and 11 gives many.
                    mod10 == 1L && mod100 != 11L -> "one"
                    mod10 in 2L..4L && mod100 !in 12L..14L -> "few"
                    else -> "many"
                }
                "pt-BR", "fr" -> when {
                    value == 0L || value == 1L -> "one"
                    // For example, 0 gives one and 2000000 gives many.
                    value % 1_000_000L == 0L -> "many"
                    else -> "other"
                }
                "es", "pt-PT", "it" -> when {
                    value == 1L -> "one"
                    // For example, 0 gives other, unlike the rule above, and 3000000 gives many.
                    value != 0L && value % 1_000_000L == 0L -> "many"
                    else -> "other"
                }
                /* No singular/plural split: every count uses `other`. */
                "vi", "th", "zh-CN" -> "other"
                else -> if (value == 1L) "one" else "other"
            }
        }
    }
}

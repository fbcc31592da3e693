package pl.aldemex.sip.product

/** The languages the product wording is packaged in, keyed by the tag its resource file is named after. */
object ProductLanguage {
    /**
     * A linked map keeps this list order for display.
     */
    val supported: Map<String, String> = linkedMapOf(
        "pl" to "Polski",
        "en" to "English",
        "de" to "Deutsch",
        "es" to "Español",
        "fr" to "Français",
        "zh-CN" to "简体中文",
        "th" to "ไทย",
        "uk" to "Українська",
        "pt-PT" to "Português (Portugal)",
        "pt-BR" to "Português (Brasil)",
        "it" to "Italiano",
        "vi" to "Tiếng Việt",
    )

    /** Maps any spelling of a tag to one of [supported]; an unknown or missing tag gives Polish. */
    fun normalizeTag(tag: String?): String {
        // "pt_br" gives "pt-BR", a bare "pt" gives "pt-PT", "zh-TW" gives "zh-CN" and "en-US"
        // gives "en".
        val parts = tag?.trim()?.replace('_', '-')?.split('-')?.filter(String::isNotEmpty).orEmpty()
        val language = parts.firstOrNull()?.lowercase() ?: return "pl"
        val region = parts.drop(1).map { it.lowercase() }
        return when (language) {
            "pt" -> if ("br" in region) "pt-BR" else "pt-PT"
            "zh" -> "zh-CN"
            else -> language.takeIf { it in supported } ?: "pl"
        }
    }
}

package pl.aldemex.sip.recording

import pl.aldemex.sip.product.ProductText

/** The answer to a service code. */
enum class ServiceCodeResult(private val key: String) {
    UNAVAILABLE("pr_service_code_unavailable");

    /**
     * Read on each access, so it follows whichever resolver is installed.
     */
    val message: String get() = ProductText.get(key)
}

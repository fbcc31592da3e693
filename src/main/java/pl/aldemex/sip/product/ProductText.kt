package pl.aldemex.sip.product

import java.util.Locale

/** The product-wide wording; the desktop installs its resolver, and until then a key reads as itself. */
object ProductText {
    interface Resolver {
        fun locale(): Locale

        operator fun get(key: String, vararg arguments: Any): String

        fun quantity(key: String, count: Int, vararg arguments: Any): String
    }

    /**
     * Volatile so a resolver installed on one thread is seen by readers on any other thread.
     */
    @Volatile
    private var resolver: Resolver? = null

    fun install(resolver: Resolver) {
        this.resolver = resolver
    }

    /**
     * Before install the key itself is returned and the arguments are ignored.
     */
    fun get(key: String, vararg arguments: Any): String = resolver?.get(key, *arguments) ?: key
}

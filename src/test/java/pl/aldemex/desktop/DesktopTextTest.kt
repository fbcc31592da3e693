package pl.aldemex.desktop

import java.util.Properties
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DesktopTextTest {
    /**
     * Matches printf-style placeholders such as %s, %1$d and %%.
     */
    private val placeholder = Regex("%[0-9$]*[a-zA-Z%]")

    /** Each key of a language file with its format flag, or the placeholders of its wording in order. */
    private fun shape(tag: String) = Properties().let { properties ->
        DesktopText::class.java.getResourceAsStream("/product-text/$tag.properties")!!.reader(Charsets.UTF_8).use(properties::load)
        properties.stringPropertyNames().associateWith { key ->
            val value = properties.getProperty(key)
            // Keys starting with f. are compared by their whole value; other keys only by their
            // placeholders.
            if (key.startsWith("f.")) value else placeholder.findAll(value).joinToString { it.value }
        }
    }

    @Test
    fun everyLanguageHoldsThePolishKeysFlagsAndPlaceholders() {
        val polish = shape("pl")
        // Every language must hold exactly the Polish keys, not just a subset.
        for (tag in DesktopText.languages.keys) assertEquals(polish, shape(tag), tag)
    }
}

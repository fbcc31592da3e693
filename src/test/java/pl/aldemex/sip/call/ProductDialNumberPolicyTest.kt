/*
 * Checks the dial number rules: normalize strips spaces, brackets, dashes and dots but returns
 * null for letters, for a plus after the first character and for empty input, while filterForEntry
 * drops disallowed characters and keeps only a leading plus.
 */
package pl.aldemex.sip.call

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ProductDialNumberPolicyTest {
    @Test
    fun `normalize removes separators, refuses letters and is idempotent`() {
        assertEquals("+48123456789", ProductDialNumberPolicy.normalize(" +48 (12) 345-67.89 "))
        assertEquals("*100#", ProductDialNumberPolicy.normalize("*100#"))
        assertNull(ProductDialNumberPolicy.normalize("12ab"))
        assertNull(ProductDialNumberPolicy.normalize("12+3"))
        assertNull(ProductDialNumberPolicy.normalize(""))
        // Normalizing an already normalized number must return it unchanged.
        assertEquals("+48123", ProductDialNumberPolicy.normalize(ProductDialNumberPolicy.normalize("+48 123")))
    }

    @Test
    fun `entry filter keeps a plus only in front and is a fixed point`() {
        // The second plus, the letter and the space are dropped, leaving +481*#.
        val filtered = ProductDialNumberPolicy.filterForEntry("+4+8 a1*#")
        assertEquals("+481*#", filtered)
        assertEquals(filtered, ProductDialNumberPolicy.filterForEntry(filtered))
    }
}

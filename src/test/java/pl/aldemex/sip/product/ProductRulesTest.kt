/*
 * Exercises the account-limit, other-operator, call-blocking, search and internal-number rules
 * with small hand-built inputs.
 */
package pl.aldemex.sip.product

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProductRulesTest {
    private fun account(id: String, profile: ProductServiceProfile) =
        ProductAccountSettings(accountId = id, serviceProfile = profile)

    @Test
    fun `account limit`() {
        // canAdd takes the current account count: nine existing accounts may get another, ten may
        // not.
        assertTrue(ProductAccountManagement.canAdd(9))
        assertFalse(ProductAccountManagement.canAdd(10))
        // All eleven accounts share one profile, so the limit is the only violation reported for
        // a1.
        val eleven = (1..11).map { account("a$it", ProductServiceProfile.OTOTELEFON) }
        assertEquals(listOf(ProductAccountRules.Violation.ACCOUNT_LIMIT), ProductAccountRules.violations(eleven, "a1"))
    }

    @Test
    fun `another operator's account only beside an operator primary account`() {
        val custom = account("c", ProductServiceProfile.CUSTOM)
        val own = account("o", ProductServiceProfile.OTOTELEFON)
        assertFalse(ProductAccountManagement.otherOperatorAllowed(emptyList(), null))
        // The second argument changes the answer: the same list gives false with "o" and true with
        // null.
        assertFalse(ProductAccountManagement.otherOperatorAllowed(listOf(own), "o"))
        assertTrue(ProductAccountManagement.otherOperatorAllowed(listOf(own), null))
        // Order matters: with the custom account listed first it is flagged, and with the
        // own-profile account first there is no violation.
        assertEquals(listOf(ProductAccountRules.Violation.OTHER_OPERATOR), ProductAccountRules.violations(listOf(custom, own), "c"))
        assertTrue(ProductAccountRules.violations(listOf(own, custom), "o").isEmpty())
    }

    @Test
    fun `blocking matches normalized numbers and unknown callers`() {
        // add returns the updated blocking, or null for a number that does not normalize or when
        // the list already holds 1000 entries.
        val blocking = ProductCallBlocking().add("+48 600-100-200")!!
        assertTrue(blocking.blocks("+48600100200", false))
        assertFalse(blocking.blocks("600100201", false))
        // With blockUnknown off, a null number passed with true is not blocked; once it is set,
        // the true argument blocks even an unlisted number.
        assertFalse(blocking.blocks(null, true))
        assertTrue(blocking.copy(blockUnknown = true).blocks(null, false))
        assertTrue(blocking.copy(blockUnknown = true).blocks("600100201", true))
        assertNull(blocking.add("abc"))
        assertNull(ProductCallBlocking((1..1000).map { "$it" }.toSet()).add("1001"))
    }

    @Test
    fun `search folds case and diacritics in place`() {
        assertEquals("zolw lodz", ProductSearch.fold("Żółw Łódź"))
        assertTrue(ProductSearch.matches("Łukasz Żak", "+48 600 100 200", "lukasz"))
        assertTrue(ProductSearch.matches("", "+48 600 100 200", "100 2"))
        // Folding maps each character to one character, so ranges point into the original text:
        // LODZ matches indices 2 to 5 of "W Łódź".
        assertEquals(listOf(2..5), ProductSearch.matchRanges("W Łódź", "LODZ"))
    }

    @Test
    fun `internal numbers validate and compare`() {
        assertTrue(InternalNumbers.validExtension("101"))
        assertFalse(InternalNumbers.validExtension("1"))
        assertTrue(InternalNumbers.validCityNumber("+48123456789"))
        assertFalse(InternalNumbers.validCityNumber("101"))
        // The 0048 or +48 prefix and the spaces are dropped, so these forms compare equal to the
        // bare nine digits.
        assertEquals("123456789", InternalNumbers.comparableNumber("0048 123 456 789"))
        assertEquals(InternalNumbers.comparableNumber("+48123456789"), InternalNumbers.comparableNumber("123456789"))
        val confirmed = InternalNumbers(extension = "101", extensionConfirmed = true)
        // Editing a confirmed extension to another value clears its confirmation.
        assertFalse(confirmed.copy(extension = "102").editedFrom(confirmed).extensionConfirmed)
        val directory = listOf(InternalDirectoryEntry("Ala", "101"))
        // put returns null both for an extension already in the directory and for an invalid one.
        assertNull(InternalDirectory.put(directory, null, InternalDirectoryEntry("Ola", "101")))
        assertNull(InternalDirectory.put(directory, null, InternalDirectoryEntry("Ola", "x1")))
        assertEquals(directory, InternalDirectory.decode(InternalDirectory.encode(directory)))
    }
}

package pl.aldemex.desktop

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pl.aldemex.sip.product.ProductServiceProfile

class StartCodeImportTest {
    @Test
    fun `a start code link becomes a new account`() {
        // The number is percent-encoded, so %2B reaches the stored city number as a plus sign.
        val preview = StartCodeImport.preview("bitcaller://konto/?login=firma_101&password=Secret1&port=5070&number=%2B48123456789", emptyList())
        assertTrue(preview is StartCodeImport.New)
        preview as StartCodeImport.New
        assertEquals("firma_101", preview.draft.login)
        assertEquals("5070", preview.port)
        assertEquals(ProductServiceProfile.OTOTELEFON, preview.settings.serviceProfile)
        assertEquals("+48123456789", preview.settings.internalNumbers.cityNumber)
    }

    @Test
    fun `malformed links are rejected`() {
        listOf("bitcaller://konto?password=x", "bitcaller://konto?login=a&login=b", "bitcaller://konto?login=a&port=0", "http://x?login=a")
            .forEach { assertTrue(StartCodeImport.preview(it, emptyList()) is StartCodeImport.Rejected, it) }
    }
}

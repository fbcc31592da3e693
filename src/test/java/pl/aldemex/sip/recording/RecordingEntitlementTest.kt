/*
 * Checks that resolving with a grant string that cannot be verified leaves recording and
 * transcription unavailable, whatever the other arguments allow.
 */
package pl.aldemex.sip.recording

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class RecordingEntitlementTest {
    @Test
    fun `a grant that cannot be verified is refused`() {
        val entitlement = RecordingEntitlement.resolve(
            "user_101", true, "AAAA", "2999-01-01", false, 0L, true, "all", false,
        )
        assertFalse(entitlement.available)
        assertFalse(entitlement.transcriptionAvailable(true))
    }
}

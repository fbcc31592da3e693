/*
 * Holds one identity candidate's raw user part and display name, keeping both out of toString.
 */
package pl.aldemex.sip.call

class IncomingIdentityCandidate(
    val user: String?,
    val display: String?,
) {
    override fun toString(): String = "IncomingIdentityCandidate(redacted)"
}

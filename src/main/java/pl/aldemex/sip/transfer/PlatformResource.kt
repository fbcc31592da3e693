/*
 * One platform resource of a call, with an opaque token, kind and state; toString leaves out the
 * token.
 */
package pl.aldemex.sip.transfer

data class PlatformResource(
    val coreGeneration: String,
    val callId: Long,
    val opaquePlatformToken: String,
    val kind: PlatformResourceKind,
    val state: PlatformResourceState
) {
    override fun toString(): String = "PlatformResource(kind=$kind, state=$state)"
}

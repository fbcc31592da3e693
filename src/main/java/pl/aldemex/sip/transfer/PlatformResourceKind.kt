/*
 * Resource kinds, telecom or audio, used by PlatformResource.
 */
package pl.aldemex.sip.transfer

enum class PlatformResourceKind { TELECOM, AUDIO }

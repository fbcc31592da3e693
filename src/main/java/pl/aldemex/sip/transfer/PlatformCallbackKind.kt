/*
 * Enumerates the three platform callback kinds: request inactive, request active, disconnect.
 */
package pl.aldemex.sip.transfer

enum class PlatformCallbackKind { REQUEST_INACTIVE, REQUEST_ACTIVE, DISCONNECT }

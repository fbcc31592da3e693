/*
 * Defines three platform resource states: ACTIVE, INACTIVE and UNKNOWN.
 */
package pl.aldemex.sip.transfer

enum class PlatformResourceState { ACTIVE, INACTIVE, UNKNOWN }

/*
 * Defines three cleanup outcomes: PENDING, COMPLETE or FAILED.
 */
package pl.aldemex.sip.transfer

enum class TransferCleanup { PENDING, COMPLETE, FAILED }

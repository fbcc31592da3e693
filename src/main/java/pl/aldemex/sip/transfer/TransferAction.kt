/*
 * Lists the five actions a transfer request can name.
 */
package pl.aldemex.sip.transfer

enum class TransferAction { BEGIN_CONSULTATION, CANCEL_CONSULTATION, COMMIT_TRANSFER, RETRY_RESUME, END_LEG }

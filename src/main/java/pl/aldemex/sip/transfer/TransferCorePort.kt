/*
 * Outbound interface for asking the core for a session snapshot or sending it commands.
 */
package pl.aldemex.sip.transfer

interface TransferCorePort {
    fun requestSnapshot(session: TransferSession)
    fun send(command: TransferCommand)
}

/*
 * Immutable snapshot of one leg in a transfer, with a revision, its hold state, send and receive
 * flags, admission and activity.
 */
package pl.aldemex.sip.transfer

data class TransferLeg(
    val id: Long,
    val revision: Long,
    val role: LegRole,
    val direction: LegDirection,
    val life: LegLife,
    val displayLabel: String,
    val localHold: LocalHold = LocalHold.NONE,
    val remoteHold: Boolean = false,
    val send: Boolean = false,
    val receive: Boolean = false,
    val admission: LegAdmission = LegAdmission.NONE,
    val activity: LegActivity = LegActivity.UNKNOWN,
    val platformOpId: Long? = null
) {
    /**
     * Prints only id, role and life and masks displayLabel, so logging a leg never shows its
     * label.
     */
    override fun toString(): String =
        "TransferLeg(id=$id, role=$role, life=$life, label=<private>)"
}

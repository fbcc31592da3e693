package pl.aldemex.desktop

/** Wynik weryfikacji numeru; przypięty do konta (accountId), dla którego go uruchomiono. */
data class DesktopNumberCheckState(
    val accountId: String,
    val number: String,
    val kind: DesktopNumberCheckKind,
    val result: String = "CHECKING",
    val inProgress: Boolean = true,
) {
    /**
     * Leaves out accountId and number, so logging the state never prints them.
     */
    override fun toString(): String =
        "DesktopNumberCheckState(kind=$kind, result=$result, inProgress=$inProgress)"
}

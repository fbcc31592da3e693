/*
 * Declares saving, loading and deleting a password held as a CharArray and keyed by account id;
 * load's result may be null.
 */
package pl.aldemex.desktop

interface SecretStore {
    fun save(
        accountId: String,
        password: CharArray,
    )

    fun load(accountId: String): CharArray?

    fun delete(accountId: String)
}

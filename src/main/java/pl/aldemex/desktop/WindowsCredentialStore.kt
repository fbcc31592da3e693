/*
 * Stores SIP account passwords through the given Windows API under a per-account target name. Each
 * operation first validates the account id and wraps any API exception in SecretStorageException.
 * Password bytes are zeroed after every write or read.
 */
package pl.aldemex.desktop

class WindowsCredentialStore(private val api: WindowsApi) : SecretStore {
    private fun target(accountId: String): String {
        // The account id must be 1 to 64 letters, digits, underscores or hyphens; otherwise it
        // throws before any API call.
        require(Regex("[A-Za-z0-9_-]{1,64}").matches(accountId)) { "Invalid account identifier" }
        return "bitCaller/sip/$accountId"
    }

    override fun save(accountId: String, password: CharArray) {
        val targetName = target(accountId)
        // Only printable ASCII from 33 to 126 is allowed, so each char fits one byte and space is
        // excluded.
        require(password.size in 1..128 && password.all { it.code in 33..126 }) { "Invalid password format" }
        val data = ByteArray(password.size) { password[it].code.toByte() }
        try {
            api.credentialWrite(targetName, data)
        } catch (e: Exception) {
            throw SecretStorageException()
        } finally {
            data.fill(0)
        }
    }

    override fun load(accountId: String): CharArray? {
        val targetName = target(accountId)
        val data = try {
            api.credentialRead(targetName)
        } catch (e: Exception) {
            throw SecretStorageException()
        } ?: return null
        try {
            // Masking with 0xFF undoes signed bytes: byte -56 becomes 200, which is out of range,
            // so it is rejected.
            if (data.size !in 1..128 || data.any { it.toInt() and 0xFF !in 33..126 }) {
                throw SecretStorageException()
            }
            return CharArray(data.size) { (data[it].toInt() and 0xFF).toChar() }
        } finally {
            data.fill(0)
        }
    }

    override fun delete(accountId: String) {
        val targetName = target(accountId)
        try { api.credentialDelete(targetName) } catch (e: Exception) {
            throw SecretStorageException()
        }
    }
}

/*
 * Stores a list of contacts as a UTF-8 properties file in a per-user data directory, checking
 * paths without following symlinks and keeping owner-only permissions. load and save are
 * synchronized on the instance; both call checkPath first, and both run validate, so the same
 * limits apply to data read and data written. save builds the whole file in memory, checks its
 * size, writes it to a temp file in the same directory, forces it to disk and then atomically
 * moves it over the target. Keys are index-prefixed, such as "count", "0.name" and
 * "0.phone.1.number".
 */
package pl.aldemex.desktop

import java.io.StringWriter
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties
import java.util.UUID

/** Local contacts storage with atomic writes and strict limits. */
class DesktopContactsStore(val root: Path = defaultRoot()) {
    @Synchronized
    fun load(): List<DesktopContact> {
        checkPath(create = false)
        val file = root.resolve(FILE)
        // A missing file means no contacts yet. A symlink at this name counts as existing here, so
        // the next check rejects it.
        if (!Files.exists(file, NOFOLLOW_LINKS)) return emptyList()
        // Rejects symlinks, directories and files larger than MAX_BYTES before anything is read.
        require(Files.isRegularFile(file, NOFOLLOW_LINKS) && Files.size(file) <= MAX_BYTES)
        DesktopPrivateFiles.setPosixFilePermissions(file, FILE_MODE, NOFOLLOW_LINKS)
        val values = Properties()
        Files.newByteChannel(file, StandardOpenOption.READ, NOFOLLOW_LINKS).use { channel ->
            Channels.newReader(channel, Charsets.UTF_8).use(values::load)
        }
        // A missing or non-numeric count throws instead of returning an empty list.
        val count = values.getProperty("count")?.toIntOrNull() ?: error("Invalid contacts")
        require(count in 0..MAX_CONTACTS)
        return (0 until count).map { index ->
            val phones = readField(values, index, "phones").toInt()
            require(phones in 0..MAX_NUMBERS)
            DesktopContact(
                readField(values, index, "id"),
                readField(values, index, "name"),
                readField(values, index, "company"),
                (0 until phones).map {
                    DesktopContactNumber(
                        readField(values, index, "phone.$it.label"),
                        readField(values, index, "phone.$it.number"),
                    )
                },
                readField(values, index, "note"),
            )
        }.also(::validate)
    }

    @Synchronized
    fun save(contacts: List<DesktopContact>) {
        // Validation runs before any directory is created, so rejected input leaves the disk
        // untouched.
        validate(contacts)
        checkPath(create = true)
        val target = root.resolve(FILE)
        // The target must be absent or a regular file; a symlink or directory at that name blocks
        // the write.
        require(
            !Files.exists(target, NOFOLLOW_LINKS) ||
                Files.isRegularFile(target, NOFOLLOW_LINKS),
        )
        val values = Properties().apply {
            setProperty("count", contacts.size.toString())
            contacts.forEachIndexed { index, contact ->
                setProperty("$index.id", contact.id)
                setProperty("$index.name", contact.name)
                setProperty("$index.company", contact.company)
                setProperty("$index.note", contact.note)
                setProperty("$index.phones", contact.numbers.size.toString())
                contact.numbers.forEachIndexed { number, value ->
                    setProperty("$index.phone.$number.label", value.label)
                    setProperty("$index.phone.$number.number", value.number)
                }
            }
        }
        // The file is built in memory so its size can be checked before anything touches disk.
        // store also writes the comment line and a timestamp line.
        val encoded = StringWriter()
            .apply { values.store(this, "bitCaller contacts") }
            .toString()
            .toByteArray(Charsets.UTF_8)
        // This is the same limit load enforces, so a file that passes here is never rejected for
        // size on load.
        require(encoded.size <= MAX_BYTES)
        // The temp file is created in root so the move stays on one filesystem, as ATOMIC_MOVE
        // needs.
        val temp = DesktopPrivateFiles.createTempFile(
            root,
            ".contacts-",
            ".tmp",
            PosixFilePermissions.asFileAttribute(FILE_MODE),
        )
        try {
            FileChannel.open(temp, StandardOpenOption.WRITE).use { channel ->
                val buffer = ByteBuffer.wrap(encoded)
                // A single write may be partial, so this loops until the buffer is drained.
                while (buffer.hasRemaining()) {
                    channel.write(buffer)
                }
                // Content is flushed before the rename so the renamed file is never left empty or
                // partial on disk.
                channel.force(true)
            }
            Files.move(
                temp,
                target,
                ATOMIC_MOVE,
                REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the temp file no longer exists and this does nothing; after
            // a failure it removes the leftover.
            Files.deleteIfExists(temp)
        }
    }

    private fun checkPath(create: Boolean) {
        // Walks every path component starting from the filesystem root.
        val normalized = root.toAbsolutePath().normalize()
        var current = normalized.root
        for (part in normalized) {
            current = current.resolve(part)
            if (Files.exists(current, NOFOLLOW_LINKS)) {
                // Each existing ancestor must be a real directory, not a symlink to one.
                require(Files.isDirectory(current, NOFOLLOW_LINKS))
            } else if (create) {
                // Missing directories are created only when saving. During load a missing
                // directory simply leads to an empty list.
                DesktopPrivateFiles.createDirectory(current, PosixFilePermissions.asFileAttribute(DIRECTORY_MODE))
            }
        }
        if (Files.exists(normalized, NOFOLLOW_LINKS)) {
            // Only the final directory has its mode reset; ancestors keep their permissions.
            DesktopPrivateFiles.setPosixFilePermissions(normalized, DIRECTORY_MODE)
        }
    }

    companion object {
        const val MAX_CONTACTS = 10_000
        const val MAX_NUMBERS = 32
        /**
         * 16 * 1024 * 1024 = 16,777,216 bytes.
         */
        const val MAX_BYTES = 16 * 1024 * 1024
        private const val FILE = "contacts.properties"
        private val DIRECTORY_MODE = PosixFilePermissions.fromString("rwx------")
        private val FILE_MODE = PosixFilePermissions.fromString("rw-------")

        fun defaultRoot(
            xdg: String? = System.getenv("XDG_DATA_HOME"),
            home: String = System.getProperty("user.home"),
        ): Path {
            // On Windows the platform data path is returned as is, without "bitcaller" appended.
            if (DesktopPlatforms.current is WindowsDesktopPlatform) {
                return DesktopPlatforms.current.paths.data
            }
            // XDG_DATA_HOME is used only if it is non-blank and absolute. A relative value such as
            // "data" falls back to home/.local/share, giving home/.local/share/bitcaller.
            val data = xdg?.takeIf(String::isNotBlank)?.let(Path::of)
                ?.takeIf(Path::isAbsolute)
                ?: Path.of(home, ".local/share")
            return data.resolve("bitcaller")
        }

        fun validate(contacts: List<DesktopContact>) {
            require(contacts.size <= MAX_CONTACTS)
            // Duplicate ids make the distinct count smaller than the list size.
            require(contacts.map { it.id }.distinct().size == contacts.size)
            for (contact in contacts) {
                // Every id must parse as a UUID.
                require(runCatching { UUID.fromString(contact.id) }.isSuccess)
                require(
                    contact.name.length <= 512 &&
                        contact.company.length <= 512 &&
                        (contact.name.isNotBlank() || contact.company.isNotBlank()),
                )
                require(contact.note.length <= 16_384 && contact.numbers.size <= MAX_NUMBERS)
                for (number in contact.numbers) {
                    require(
                        number.label.length <= 128 &&
                            number.number.isNotBlank() &&
                            number.number.length <= 128,
                    )
                }
            }
        }
    }

    /**
     * Missing keys read as "", so required fields that are absent fail later in validate.
     */
    private fun readField(values: Properties, index: Int, name: String): String =
        values.getProperty("$index.$name", "")
}

/*
 * Persists desktop settings, window geometry, SIP account metadata and call history as Java
 * properties files in a per-user directory, while account passwords live in a separate secret
 * store. Public and internal instance methods are synchronized on the store. Most of them run
 * inside storage, which turns any failure other than a call-note limit exception into
 * DesktopStorageException. Reads go through read, which tolerates a missing directory or file,
 * caps file size and tightens permissions. Writes go through write, which fills a temp file,
 * forces it to disk and atomically moves it over the target. Account changes pair a secret-store
 * update with a metadata rewrite and put the old secret back if the rewrite fails.
 */
package pl.aldemex.desktop

import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties
import pl.aldemex.sip.call.ProductDialNumberPolicy
import pl.aldemex.sip.product.AccountStartOptions
import pl.aldemex.sip.product.CallNoteLimitException
import pl.aldemex.sip.product.CallNoteRetention
import pl.aldemex.sip.product.DdiEntry
import pl.aldemex.sip.product.InternalDirectory
import pl.aldemex.sip.product.InternalNumbers
import pl.aldemex.sip.product.MyNumbers
import pl.aldemex.sip.product.ProductAccountManagement
import pl.aldemex.sip.product.ProductAccountRules
import pl.aldemex.sip.product.ProductAccountSettings
import pl.aldemex.sip.product.ProductCallAccountChoice
import pl.aldemex.sip.product.ProductCallBlocking
import pl.aldemex.sip.product.ProductServiceProfile
import pl.aldemex.sip.product.ProductSkin
import pl.aldemex.sip.product.RecordingRetention
import pl.aldemex.sip.product.SecondCallPolicy

/** Local, user-scoped Desktop metadata. Passwords go to the secret store, never to these files. */
class DesktopStore(
    val root: Path = defaultConfigRoot(),
    private val secrets: SecretStore = DesktopPlatforms.current.secrets(),
) {
    /**
     * The raw file is checked for the key because loadSettings maps a missing echoCancellation to
     * false, which looks the same as an explicit false. The default is applied and saved only when
     * the key was never stored and defaultFor approves the current input and output devices;
     * otherwise settings come back unchanged and nothing is written.
     */
    @Synchronized
    fun initializeEchoCancellationDefault(defaultFor: (String, String) -> Boolean): DesktopSettings = storage {
        val settings = loadSettings()
        if (read("settings.properties").containsKey("echoCancellation") ||
            !defaultFor(settings.inputDevice, settings.outputDevice)
        ) {
            settings
        } else {
            settings.copy(echoCancellation = true).also(::saveSettings)
        }
    }

    /**
     * Returns null unless width and height both parse as integers in 1..32768. For example, a
     * stored width of "0" or "40000" discards the whole record. Missing x or y fall back to 0, and
     * a missing maximized reads as false.
     */
    @Synchronized
    internal fun loadWindowBounds(): DesktopWindowBounds? = storage {
        val values = read("window.properties")
        val width = values.getProperty("width")?.toIntOrNull()
        val height = values.getProperty("height")?.toIntOrNull()
        if (width == null || height == null || width !in 1..32_768 || height !in 1..32_768) {
            null
        } else {
            DesktopWindowBounds(
                x = values.getProperty("x")?.toIntOrNull() ?: 0,
                y = values.getProperty("y")?.toIntOrNull() ?: 0,
                width = width,
                height = height,
                maximized = values.getProperty("maximized").toBoolean(),
            )
        }
    }

    /**
     * No range checks happen here, so a size outside 1..32768 is written but ignored by
     * loadWindowBounds on the next start.
     */
    @Synchronized
    internal fun saveWindowBounds(bounds: DesktopWindowBounds) = storage {
        write("window.properties", Properties().apply {
            setProperty("x", bounds.x.toString())
            setProperty("y", bounds.y.toString())
            setProperty("width", bounds.width.toString())
            setProperty("height", bounds.height.toString())
            setProperty("maximized", bounds.maximized.toString())
        })
    }

    /**
     * Most keys fall back quietly: an unknown language becomes "pl", a fontScale outside 0.8..2.0
     * becomes 1.0, and an invalid retention becomes 30. Keys read with toBooleanStrict accept only
     * the exact text "true" or "false". Any other value, for example "TRUE", throws, and storage
     * reports that as DesktopStorageException.
     */
    @Synchronized
    fun loadSettings(): DesktopSettings = storage {
        val values = read("settings.properties")
        val language = values.getProperty("language", "pl").takeIf { it in LANGUAGES } ?: "pl"
        val darkTheme = values.getProperty("darkTheme").toBoolean()
        DesktopSettings(
            language = language,
            darkTheme = darkTheme,
            inputDevice = values.getProperty("inputDevice", ""),
            outputDevice = values.getProperty("outputDevice", ""),
            selectedAccountId = values.getProperty("selectedAccountId"),
            callAccountChoice = ProductCallAccountChoice.fromStored(
                values.getProperty("callAccountChoice")),
            doNotDisturb = values.getProperty("doNotDisturb").toBoolean(),
            blocking = ProductCallBlocking(
                numbers = values.getProperty("blockedNumbers", "").split('\n').filter(String::isNotBlank).toSet(),
                blockUnknown = values.getProperty("blockUnknown").toBoolean(),
            ),
            automaticRecording = values.getProperty("automaticRecording").toBoolean(),
            echoCancellation = values.getProperty("echoCancellation").toBoolean(),
            skin = values.getProperty("skin")?.let { ProductSkin.fromStored(it) }
                ?: if (darkTheme) ProductSkin.NOC else ProductSkin.POMARANCZ,
            fontScale = values.getProperty("fontScale")?.toFloatOrNull()
                ?.takeIf { it in 0.8f..2.0f } ?: 1.0f,
            retentionDays = values.getProperty("retentionDays")?.toIntOrNull()
                ?.takeIf(RecordingRetention::valid) ?: 30,
            ringtone = values.getProperty("ringtone", "classic")
                .takeIf { it in setOf("classic", "gentle", "silent") } ?: "classic",
            ringVolume = (values.getProperty("ringVolume")?.toIntOrNull() ?: 100).coerceIn(0, 100),
            ringDevice = values.getProperty("ringDevice", ""),
            diagnosticLog = values.getProperty("diagnosticLog").toBoolean(),
            trayHintDismissed = values.getProperty("trayHintDismissed").toBoolean(),
            ringAlsoSpeaker = values.getProperty("ringAlsoSpeaker", "true").toBooleanStrict(),
            automaticMicrophoneLevel = values.getProperty(
                "automaticMicrophoneLevel", "true").toBooleanStrict(),
            transcription = DesktopTranscriptionOptions(
                enabled = values.getProperty("transcription.enabled", "false").toBooleanStrict(),
                automatic = values.getProperty("transcription.automatic", "false").toBooleanStrict(),
                onlyOnAc = values.getProperty("transcription.onlyOnAc", "true").toBooleanStrict(),
                onlyWhenIdle = values.getProperty("transcription.onlyWhenIdle", "false").toBooleanStrict(),
                language = values.getProperty("transcription.language", "pl"),
            ).validated(),
            includeRecordingText = values.getProperty("includeRecordingText", "true").toBooleanStrict(),
        ).also {
            // Unlike the other fields, the blocking list is checked rather than repaired. More
            // than LIMIT numbers, or any number that changes under normalize, fails the whole
            // load.
            require(it.blocking.numbers.size <= ProductCallBlocking.LIMIT && it.blocking.numbers.all {
                number -> ProductDialNumberPolicy.normalize(number) == number
            })
        }
    }

    /**
     * Rejects any value that loadSettings would replace with a default, so a saved record reloads
     * unchanged. A failed require surfaces as DesktopStorageException through storage. The whole
     * file is rewritten, so keys left out here disappear from it.
     */
    @Synchronized
    fun saveSettings(settings: DesktopSettings) = storage {
        require(settings.language in LANGUAGES)
        require(settings.transcription.language in DesktopTranscriptionOptions.LANGUAGES)
        require(settings.fontScale in 0.8f..2.0f && RecordingRetention.valid(settings.retentionDays))
        require(settings.ringtone in setOf("classic", "gentle", "silent") &&
            settings.ringVolume in 0..100 && settings.ringDevice.length <= 512)
        require(settings.inputDevice.length <= 512 && settings.outputDevice.length <= 512)
        require(settings.selectedAccountId == null || ID.matches(settings.selectedAccountId))
        require(settings.blocking.numbers.size <= ProductCallBlocking.LIMIT && settings.blocking.numbers.all {
            number -> ProductDialNumberPolicy.normalize(number) == number
        })
        write("settings.properties", Properties().apply {
            put("language", settings.language)
            put("darkTheme", settings.darkTheme.toString())
            put("inputDevice", settings.inputDevice)
            put("outputDevice", settings.outputDevice)
            // A null selection writes no key at all, which reloads as null.
            settings.selectedAccountId?.let { put("selectedAccountId", it) }
            put("callAccountChoice", settings.callAccountChoice.name)
            put("doNotDisturb", settings.doNotDisturb.toString())
            // Sorting makes the stored text the same for equal sets, whatever their iteration
            // order.
            put("blockedNumbers", settings.blocking.numbers.sorted().joinToString("\n"))
            put("blockUnknown", settings.blocking.blockUnknown.toString())
            put("automaticRecording", settings.automaticRecording.toString())
            put("echoCancellation", settings.echoCancellation.toString())
            put("skin", settings.skin.name)
            put("fontScale", settings.fontScale.toString())
            put("retentionDays", settings.retentionDays.toString())
            put("ringtone", settings.ringtone)
            put("ringVolume", settings.ringVolume.toString())
            put("ringDevice", settings.ringDevice)
            put("ringAlsoSpeaker", settings.ringAlsoSpeaker.toString())
            put("automaticMicrophoneLevel", settings.automaticMicrophoneLevel.toString())
            put("transcription.enabled", settings.transcription.enabled.toString())
            put("transcription.automatic", settings.transcription.automatic.toString())
            put("transcription.onlyOnAc", settings.transcription.onlyOnAc.toString())
            put("transcription.onlyWhenIdle", settings.transcription.onlyWhenIdle.toString())
            put("transcription.language", settings.transcription.language)
            put("includeRecordingText", settings.includeRecordingText.toString())
            put("diagnosticLog", settings.diagnosticLog.toString())
            put("trayHintDismissed", settings.trayHintDismissed.toString())
        })
    }

    /**
     * Reads accounts account.0. through account.(count-1). A missing or non-numeric count, a count
     * above MAX_ACCOUNTS, or a missing required field for any index fails the whole list. The
     * result is then checked as a set by validateAccounts.
     */
    @Synchronized
    fun loadAccounts(): List<DesktopAccount> = storage {
        val values = read("accounts.properties")
        val count = values.getProperty("count", "0").toInt()
        require(count in 0..ProductAccountManagement.MAX_ACCOUNTS)
        (0 until count).map { index ->
            val prefix = "account.$index."
            decodeAccount(values, prefix)
        }.also(::validateAccounts)
    }

    /**
     * A stored default is used only if it names a loaded account. Otherwise the first account's id
     * is returned, or null when there are no accounts.
     */
    @Synchronized
    fun defaultAccountId(): String? = storage {
        val accounts = loadAccounts()
        val stored = read("accounts.properties").getProperty("defaultAccountId")
        stored?.takeIf { id -> accounts.any { it.id == id } } ?: accounts.firstOrNull()?.id
    }

    /**
     * Throws for an id not in the current list. The rewrite keeps account order and only changes
     * defaultAccountId.
     */
    @Synchronized
    fun setDefaultAccount(accountId: String) = storage {
        val accounts = loadAccounts()
        require(accounts.any { it.id == accountId })
        writeAccounts(accounts, preferredDefault = accountId)
    }

    /**
     * A password is required for a new account, or when login or server changes. An existing
     * account is replaced in place, keeping its position; a new one is appended. Without a
     * password only metadata is written and the stored secret is left as it was. validateAccounts
     * runs outside storage, so rule violations reach the caller as IllegalArgumentException.
     */
    @Synchronized
    fun saveAccount(account: DesktopAccount, password: CharArray? = null) {
        val previous = loadAccounts()
        val existing = previous.firstOrNull { it.id == account.id }
        val identityChanged = existing != null &&
            (existing.login != account.login || existing.server != account.server)
        if (password == null && (existing == null || identityChanged)) {
            throw IllegalArgumentException("Password is required for a new or changed account")
        }
        val next = if (previous.any { it.id == account.id }) {
            previous.map { if (it.id == account.id) account else it }
        } else {
            previous + account
        }
        validateAccounts(next)
        // The directory is prepared before the secret store is touched, so a directory failure
        // aborts with no secret changed.
        storage { prepareDirectory() }
        if (password == null) {
            storage { writeAccounts(next) }
            return
        }

        // The previous secret is read only for an existing account and kept for rollback. The
        // finally block zeroes this copy; the caller's password array is not wiped here.
        val oldPassword = existing?.let { secrets.load(account.id) }
        try {
            secrets.save(account.id, password)
            try {
                storage { writeAccounts(next) }
            } catch (error: DesktopStorageException) {
                restoreSecret(account.id, oldPassword)
                throw DesktopStorageException()
            }
        } finally {
            oldPassword?.fill('\u0000')
        }
    }

    /**
     * Ids that fail the pattern are rejected, while well-formed unknown ids return silently. The
     * secret is deleted before the metadata, with the same rollback as saveAccount. If settings
     * selected the deleted account, the selection moves to the first other account in the old
     * order, or to null if none remain.
     */
    @Synchronized
    fun deleteAccount(accountId: String) {
        require(accountId.matches(ID))
        val accounts = loadAccounts()
        if (accounts.none { it.id == accountId }) return
        val oldPassword = secrets.load(accountId)
        try {
            secrets.delete(accountId)
            try {
                storage { writeAccounts(accounts.filterNot { it.id == accountId }) }
            } catch (error: DesktopStorageException) {
                restoreSecret(accountId, oldPassword)
                throw DesktopStorageException()
            }
        } finally { oldPassword?.fill('\u0000') }
        val settings = loadSettings()
        if (settings.selectedAccountId == accountId) {
            val replacement = accounts.firstOrNull { it.id != accountId }?.id
            saveSettings(settings.copy(selectedAccountId = replacement))
        }
    }

    /** Returns a caller-owned mutable array; wash it as soon as use is complete. */
    @Synchronized
    fun password(accountId: String): CharArray? {
        require(loadAccounts().any { it.id == accountId }) { "Unknown account" }
        return secrets.load(accountId)
    }

    /** Puts the previous secret back after a failed metadata write. */
    private fun restoreSecret(accountId: String, password: CharArray?) {
        // A null password means no secret existed before, so the rollback deletes whatever was
        // just saved. A failing rollback raises DesktopStorageException built with true, rather
        // than the no-argument form used elsewhere.
        try {
            if (password != null) secrets.save(accountId, password)
            else secrets.delete(accountId)
        } catch (error: Exception) {
            throw DesktopStorageException(true)
        }
    }

    /**
     * The count must be in 0..5500. Direction and outcome must match enum constant names exactly,
     * cityRoute defaults to false and seen to true. Every entry must pass validateHistory, or the
     * whole load fails.
     */
    @Synchronized
    fun loadHistory(): List<DesktopHistoryEntry> = storage {
        val values = read("history.properties")
        val count = values.getProperty("count", "0").toInt()
        require(count in 0..5500)
        (0 until count).map { index ->
            val prefix = "entry.$index."
            DesktopHistoryEntry(
                id = required(values, "${prefix}id"),
                accountId = required(values, "${prefix}accountId"),
                peer = required(values, "${prefix}peer"),
                direction = DesktopCallDirection.valueOf(required(values, "${prefix}direction")),
                outcome = DesktopCallOutcome.valueOf(required(values, "${prefix}outcome")),
                startedAtMillis = required(values, "${prefix}startedAtMillis").toLong(),
                durationSeconds = required(values, "${prefix}durationSeconds").toLong(),
                cityRoute = values.getProperty("${prefix}cityRoute", "false").toBooleanStrict(),
                seen = values.getProperty("${prefix}seen", "true").toBooleanStrict(),
                note = values.getProperty("${prefix}note", ""),
            )
        }.onEach(::validateHistory)
    }

    /**
     * The entry goes to the front of the list, and any older copy with the same id is dropped. A
     * CallNoteLimitException from checkNewNote passes through storage unchanged.
     * CallNoteRetention.retain then decides which notes are kept before the file is rewritten.
     */
    @Synchronized
    fun appendHistory(entry: DesktopHistoryEntry) = storage {
        validateHistory(entry)
        val current = loadHistory()
        val existing = current.firstOrNull { it.id == entry.id }
        // An existing note wins over the incoming one. For example, re-appending a call whose
        // stored note is "x" keeps "x" even if the new entry carries "". A note from the entry is
        // used only when no older copy exists.
        val withExistingNote = entry.copy(note = existing?.note ?: entry.note)
        CallNoteRetention.checkNewNote(
            existing?.note.orEmpty(),
            withExistingNote.note,
            current.count { it.note.isNotBlank() },
        )
        val withoutEntry = current.filterNot { it.id == entry.id }
        val updated = CallNoteRetention.retain(
            listOf(withExistingNote) + withoutEntry,
        ) { it.note }
        writeHistory(updated)
    }

    /**
     * Ids not in history are ignored; the file is rewritten even if nothing changed. The whole
     * updated list is returned.
     */
    @Synchronized
    fun markHistorySeen(ids: Set<String>): List<DesktopHistoryEntry> = storage {
        val updated = loadHistory().map { if (it.id in ids) it.copy(seen = true) else it }
        writeHistory(updated)
        updated
    }

    /**
     * An existing entry keeps its position and stored fields, and only its note is replaced. Only
     * when allowCreate is true may a missing entry be inserted at the front with the new note. The
     * returned list is the one left after retention, which may differ from the plain edit.
     */
    @Synchronized
    fun saveNote(
        entry: DesktopHistoryEntry,
        note: String,
        allowCreate: Boolean = false,
    ): List<DesktopHistoryEntry> = storage {
        require(note.length <= NOTE_LIMIT)
        val current = loadHistory()
        val existing = current.firstOrNull { it.id == entry.id }
        require(existing != null || allowCreate)
        val source = existing ?: entry
        val updated = source.copy(note = note)
        validateHistory(updated)
        CallNoteRetention.checkNewNote(
            existing?.note.orEmpty(),
            note,
            current.count { it.note.isNotBlank() },
        )
        val changed = if (existing == null) listOf(updated) + current
            else current.map { if (it.id == entry.id) updated else it }
        val retained = CallNoteRetention.retain(
            changed,
        ) { it.note }
        writeHistory(retained)
        retained
    }

    /**
     * An unknown id leaves the list unchanged but still rewrites the file.
     */
    @Synchronized
    fun deleteHistory(id: String): List<DesktopHistoryEntry> = storage {
        val filtered = loadHistory().filterNot { it.id == id }
        writeHistory(filtered)
        filtered
    }

    /**
     * Writes a file whose only key is count 0, rather than deleting the file.
     */
    @Synchronized
    fun clearHistory() = storage { writeHistory(emptyList()) }

    /**
     * Entries are renumbered from 0 on every write, so a file's indices always follow the list
     * order, and the first element is entry.0.
     */
    private fun writeHistory(entries: List<DesktopHistoryEntry>) {
        val properties = Properties().apply {
            put("count", entries.size.toString())
            entries.forEachIndexed { index, entry ->
                val prefix = "entry.$index."
                mapOf(
                    "id" to entry.id,
                    "accountId" to entry.accountId,
                    "peer" to entry.peer,
                    "direction" to entry.direction.name,
                    "outcome" to entry.outcome.name,
                    "startedAtMillis" to entry.startedAtMillis.toString(),
                    "durationSeconds" to entry.durationSeconds.toString(),
                    "cityRoute" to entry.cityRoute.toString(),
                    "seen" to entry.seen.toString(),
                    "note" to entry.note,
                ).forEach { (key, value) -> setProperty(prefix + key, value) }
            }
        }
        write("history.properties", properties)
    }

    /**
     * The default account is preferredDefault if given, else the stored one, kept only if it is
     * still in the list; otherwise the first account; with no accounts the key is omitted.
     */
    private fun writeAccounts(accounts: List<DesktopAccount>, preferredDefault: String? = null) {
        val stored = preferredDefault ?: read("accounts.properties").getProperty("defaultAccountId")
        val defaultAccountId = stored?.takeIf { id -> accounts.any { it.id == id } }
            ?: accounts.firstOrNull()?.id
        val properties = Properties().apply {
            put("count", accounts.size.toString())
            defaultAccountId?.let { put("defaultAccountId", it) }
            accounts.forEachIndexed { index, account ->
                val prefix = "account.$index."
                // This local put shadows Properties.put and skips null values. Optional fields
                // such as recordingSignature are therefore absent from the file and read back as
                // null.
                fun put(key: String, value: Any?) {
                    if (value != null) setProperty(prefix + key, value.toString())
                }
                put("id", account.id)
                put("profile", account.profile.name)
                put("login", account.login)
                put("server", account.server)
                put("port", account.port)
                put("label", account.label)
                put("managedPassword", account.managedPassword)
                put("presentedName", account.settings.presentedName)
                // A sole account is always stored as receiving calls, whatever its setting.
                put("receivesCalls", accounts.size == 1 || account.settings.receivesCalls)
                put("secondCallPolicy", account.settings.secondCallPolicy.name)
                put("recordingSignature", account.settings.recordingSignature)
                put("serviceCodeGrant", account.settings.serviceCodeGrant)
                put("recordingValidUntil", account.settings.recordingValidUntil)
                put("recordingPolicy", account.settings.recordingPolicy)
                put("transcriptionAllowed", account.settings.transcriptionAllowed)
                put("internalEnabled", account.settings.internalNumbers.enabled)
                put("extension", account.settings.internalNumbers.extension)
                put("cityNumber", account.settings.internalNumbers.cityNumber)
                put("internalConfirmed", account.settings.internalNumbers.confirmed)
                put("extensionConfirmed", account.settings.internalNumbers.extensionConfirmed)
                put("visibleToColleagues", account.settings.internalNumbers.visibleToColleagues)
                put("directory", InternalDirectory.encode(account.settings.internalNumbers.directory))
                put("myNumbers.count", account.settings.myNumbers.size)
                account.settings.myNumbers.forEachIndexed { numberIndex, number ->
                    put("myNumbers.$numberIndex.name", number.name)
                    put("myNumbers.$numberIndex.number", number.number)
                    put("myNumbers.$numberIndex.confirmed", number.confirmed)
                }
            }
        }
        write("accounts.properties", properties)
    }

    /**
     * field defaults to an empty string and flag to the given boolean, parsed strictly.
     * secondCallPolicy defaults to BUSY. receivesCalls, visibleToColleagues and
     * transcriptionAllowed default to true. The count of own numbers must be within 0..201. label
     * and managedPassword are read once into the product settings and copied into the account.
     */
    private fun decodeAccount(values: Properties, prefix: String): DesktopAccount {
        fun field(name: String, default: String = ""): String = values.getProperty(prefix + name, default)
        fun flag(name: String, default: Boolean = false): Boolean = field(name, default.toString()).toBooleanStrict()
        val id = required(values, "${prefix}id")
        val profile = ProductServiceProfile.valueOf(required(values, "${prefix}profile"))
        val numberCount = field("myNumbers.count", "0").toInt()
        require(numberCount in 0..201)
        val numbers = InternalNumbers(
            enabled = flag("internalEnabled"),
            extension = field("extension"),
            cityNumber = field("cityNumber"),
            confirmed = flag("internalConfirmed"),
            extensionConfirmed = flag("extensionConfirmed"),
            directory = InternalDirectory.decode(field("directory")),
            visibleToColleagues = flag("visibleToColleagues", true),
        )
        val settings = ProductAccountSettings(
            accountId = id,
            presentedName = field("presentedName"),
            serviceProfile = profile,
            internalNumbers = numbers,
            myNumbers = (0 until numberCount).map { index ->
                DdiEntry(field("myNumbers.$index.name"), field("myNumbers.$index.number"),
                    flag("myNumbers.$index.confirmed"))
            },
            secondCallPolicy = SecondCallPolicy.valueOf(field("secondCallPolicy", "BUSY")),
            label = field("label"),
            receivesCalls = flag("receivesCalls", true),
            managedPassword = flag("managedPassword"),
            recordingSignature = values.getProperty(prefix + "recordingSignature"),
            serviceCodeGrant = values.getProperty(prefix + "serviceCodeGrant"),
            recordingValidUntil = values.getProperty(prefix + "recordingValidUntil"),
            recordingPolicy = values.getProperty(prefix + "recordingPolicy"),
            transcriptionAllowed = flag("transcriptionAllowed", true),
        )
        return DesktopAccount(
            id = id,
            profile = profile,
            login = required(values, "${prefix}login"),
            server = required(values, "${prefix}server"),
            port = required(values, "${prefix}port").toInt(),
            label = settings.label,
            managedPassword = settings.managedPassword,
            productSettings = settings,
        )
    }

    /**
     * Product rules are checked over all accounts first, with the first account's id passed
     * alongside; any violation rejects the change. Each account must then pass field checks. Its
     * profile must equal the one derived from its server, and its presented name may have at most
     * 40 characters and no control characters. The extension is checked only when internal numbers
     * are enabled.
     */
    private fun validateAccounts(accounts: List<DesktopAccount>) {
        val violations = ProductAccountRules.violations(accounts.map { it.settings }, accounts.firstOrNull()?.id)
        if (violations.isNotEmpty()) throw IllegalArgumentException("Account rules rejected the change")
        accounts.forEach { account ->
            require((ID.matches(account.id) && LOGIN.matches(account.login) &&
                AccountStartOptions.validServer(account.server) && account.port in 1..65_535)) {
                "Invalid account fields"
            }
            require(account.profile == ProductServiceProfile.forServer(account.server)) {
                "Account profile does not match its server"
            }
            require((account.settings.presentedName.length <= 40 &&
                account.settings.presentedName.none(Char::isISOControl)))
            require(!account.settings.internalNumbers.enabled ||
                InternalNumbers.validExtension(account.settings.internalNumbers.extension))
            require(InternalDirectory.valid(account.settings.internalNumbers.directory) &&
                MyNumbers.valid(account.settings.myNumbers)) { "Invalid account numbers" }
        }
    }

    /**
     * Entry and account ids follow the ID pattern, peers have at most 512 non-control characters,
     * times and durations are not negative, and notes have at most NOTE_LIMIT characters.
     */
    private fun validateHistory(entry: DesktopHistoryEntry) {
        require(ID.matches(entry.id) && ID.matches(entry.accountId) &&
            entry.peer.length <= 512 && entry.peer.none(Char::isISOControl) &&
            entry.startedAtMillis >= 0 && entry.durationSeconds >= 0 &&
            entry.note.length <= NOTE_LIMIT)
    }

    /**
     * Creates a missing directory with owner-only access. With NOFOLLOW_LINKS, a symbolic link
     * fails the isDirectory check. Permissions are reset to owner-only on every call, even for an
     * existing directory.
     */
    private fun prepareDirectory(directory: Path = root) {
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
            DesktopPrivateFiles.createDirectories(directory, PosixFilePermissions.asFileAttribute(DIRECTORY_MODE))
        }
        require(Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
        DesktopPrivateFiles.setPosixFilePermissions(directory, DIRECTORY_MODE)
    }

    /**
     * History moves to the platform state directory only on Windows, and only when the store uses
     * the default root. A custom root keeps every file in one directory.
     */
    private fun storageRoot(name: String): Path =
        if (name == "history.properties" &&
            DesktopPlatforms.current is WindowsDesktopPlatform && root == defaultConfigRoot()) {
            DesktopPlatforms.current.paths.state
        } else root

    /**
     * A missing directory yields empty properties without creating anything, so loads on a fresh
     * install write nothing. History may be up to 160 MiB (167,772,160 bytes); other files up to 1
     * MiB. Links and non-regular files are refused, and the file mode is reset to owner-only
     * before loading.
     */
    private fun read(name: String): Properties {
        val directory = storageRoot(name)
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) return Properties()
        prepareDirectory(directory)
        val path = directory.resolve(name)
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return Properties()
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
        require(Files.size(path) <= if (name == "history.properties") 167_772_160L else 1_048_576L)
        DesktopPrivateFiles.setPosixFilePermissions(path, FILE_MODE)
        return Properties().apply { Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use { load(it) } }
    }

    /**
     * The temp file is created beside the target so the move stays in one directory. force(true)
     * flushes content and metadata before the rename. After a successful move the temp path no
     * longer exists, so the final deleteIfExists only matters on failure.
     */
    private fun write(name: String, properties: Properties) {
        val directory = storageRoot(name)
        prepareDirectory(directory)
        val destination = directory.resolve(name)
        require(!Files.exists(destination, LinkOption.NOFOLLOW_LINKS) || Files.isRegularFile(destination, LinkOption.NOFOLLOW_LINKS))
        val temp = DesktopPrivateFiles.createTempFile(directory, ".state-", ".tmp", PosixFilePermissions.asFileAttribute(FILE_MODE))
        try {
            Files.newOutputStream(temp, StandardOpenOption.WRITE).use {
                properties.store(it, "bitCaller Desktop metadata v1; no passwords")
            }
            FileChannel.open(temp, StandardOpenOption.WRITE).use { it.force(true) }
            Files.move(temp, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            Files.deleteIfExists(temp)
        }
    }

    /**
     * CallNoteLimitException is rethrown as is so callers can tell a note limit apart from storage
     * trouble. Every other exception, including a failed require, becomes a new
     * DesktopStorageException that does not carry the original error.
     */
    private inline fun <T> storage(operation: () -> T): T = try {
        operation()
    } catch (error: CallNoteLimitException) {
        throw error
    } catch (error: Exception) {
        throw DesktopStorageException()
    }

    /**
     * Throws DesktopStorageException directly, so callers outside storage see the same type for a
     * missing key.
     */
    private fun required(values: Properties, key: String): String =
        values.getProperty(key) ?: throw DesktopStorageException()

    companion object {
        // Shared by loadSettings, which falls back to "pl", and saveSettings, which rejects other
        // values.
        val LANGUAGES = setOf("pl", "en", "de", "es", "fr", "zh-CN", "th", "uk", "pt-PT", "pt-BR", "it", "vi")
        // Applied to account ids, selected and deleted account ids, and history entry and account
        // ids: 1 to 64 letters, digits, underscores or hyphens.
        private val ID = Regex("[A-Za-z0-9_-]{1,64}")
        private val LOGIN = Regex("[A-Za-z0-9_.~+\\-]{1,128}")
        // Owner-only modes, reapplied by prepareDirectory and read on every access.
        private val DIRECTORY_MODE = PosixFilePermissions.fromString("rwx------")
        private val FILE_MODE = PosixFilePermissions.fromString("rw-------")
        const val HISTORY_LIMIT = 500
        // Upper bound on note length, enforced by saveNote before any read and by validateHistory
        // on every loaded or stored entry.
        const val NOTE_LIMIT = 4000

        // Besides giving the constructor default, this is compared with root in storageRoot to
        // decide where history lives.
        fun defaultConfigRoot(): Path = DesktopPlatforms.current.paths.config
    }
}

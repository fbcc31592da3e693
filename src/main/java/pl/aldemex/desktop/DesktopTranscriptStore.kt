/*
 * Stores transcripts for a .wav recording in a sibling .transcript properties file and keeps
 * several versions of them. Reads go through properties, which loads and size-checks the file, and
 * then readVersions or readTranscript parse and validate the prefixed keys. Writes rebuild the
 * whole file in writeVersions, run validateVersions first, and then replace the file atomically. A
 * format 1 file holds one unprefixed transcript and is shown as a single version with id legacy;
 * format 2 keeps per-version keys under v<index>. plus versions and primary. A manual edit keeps
 * the automatic result under original. and its tokens under automatic., so restoring the version
 * or typing back the automatic text brings the tokens back.
 */
package pl.aldemex.desktop

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Base64
import java.util.Properties
import java.util.UUID

object DesktopTranscriptStore {
    /**
     * Upper bound on segments per transcript, checked on both read and write.
     */
    private const val MAX_SEGMENTS = 30_000
    /**
     * Maximum number of characters in one segment's text.
     */
    private const val MAX_TEXT = 8_000
    /**
     * Encoded size of one token: two ints, a float and two longs, 4 + 4 + 4 + 8 + 8 bytes.
     */
    private const val TOKEN_BYTES = 28
    /**
     * A 32 MiB cap, applied when a file is read, in the append estimate and on each write.
     */
    private const val MAX_FILE_BYTES = 33_554_432L

    /**
     * Maps a.wav to a.transcript in the same directory; any other suffix fails require.
     */
    fun path(recording: Path): Path {
        require(recording.fileName.toString().endsWith(".wav"))
        return recording.resolveSibling("${recording.fileName.toString().removeSuffix(".wav")}.transcript")
    }

    /**
     * For format 2, returns the primary version's current metadata, with completedModelIdentities
     * set to the non-blank model identities of other versions that asked for the same requested
     * language; a format 1 file returns its unprefixed metadata as is.
     */
    @Synchronized fun readMetadata(recording: Path): DesktopTranscriptMetadata? =
        properties(recording)?.let { if (it.getProperty("format") == "1") metadata(it) else {
            val primary = it.getProperty("primary"); val count = versionCount(it)
            // first throws when no version id equals primary.
            val index = (0 until count).first { index -> it.getProperty("v$index.id") == primary }
            val selected = metadata(it, "v$index.current.")
            val otherModels = (0 until count).asSequence()
                .map { index -> metadata(it, "v$index.current.") }
                .filter { version -> version.requestedLanguage == selected.requestedLanguage }
                .map(DesktopTranscriptMetadata::modelIdentity)
                .filter { identity -> identity.isNotBlank() && identity != selected.modelIdentity }
                .toSet()
            selected.copy(completedModelIdentities = otherModels)
        } }

    /**
     * Returns 0 when no transcript file exists.
     */
    @Synchronized fun readVersionCount(recording: Path): Int = properties(recording)?.let(::versionCount) ?: 0

    /**
     * Throws before an append that would exceed the version limit or, by estimate, the file size
     * cap; otherwise returns the current version count.
     */
    @Synchronized fun checkAppendCapacity(recording: Path, durationMillis: Long, language: String): Int {
        val file = properties(recording); val count = file?.let(::versionCount) ?: 0
        if (count >= DesktopTranscriptVersions.MAX_VERSIONS)
            throw DesktopTranscriptionException("desktop_transcription_versions_limit")
        // Conservative estimate of the stored size, including the automatic tokens of existing versions.
        val targetBytesPerSecond = estimatedBytesPerSecond(language)
        // Whole seconds times the rate: 90,500 ms in pl gives 90 × 384 = 34,560 bytes; a negative
        // duration counts as zero.
        var required = durationMillis.coerceAtLeast(0) / 1_000 * targetBytesPerSecond
        file?.let { existing ->
            repeat(count) { index ->
                val transcriptPrefix = if (existing.getProperty("format") == "1") "" else "v$index."
                // For an edited version the automatic result lives under original., otherwise
                // under current.
                val automaticPrefix = if (existing.getProperty("${transcriptPrefix}edited") == "true")
                    "${transcriptPrefix}original." else if (transcriptPrefix.isEmpty()) "" else "${transcriptPrefix}current."
                val automatic = Properties()
                existing.stringPropertyNames().filter { it.startsWith(automaticPrefix) }.forEach {
                    automatic.setProperty(it.removePrefix(automaticPrefix), existing.getProperty(it))
                }
                // Adds the separately stored automatic token strings so the measured size includes
                // them.
                existing.stringPropertyNames().filter { it.startsWith("${transcriptPrefix}automatic.") }.forEach {
                    automatic.setProperty(it.removePrefix("${transcriptPrefix}automatic."), existing.getProperty(it))
                }
                val measured = serializedSize(automatic)
                val sourceRate = estimatedBytesPerSecond(automatic.getProperty("language", language))
                // Rescales an existing automatic result to the new language's rate: 100,000 bytes
                // measured for ja at 512 become 100,000 × 384 / 512 = 75,000 for pl; the largest
                // estimate wins.
                required = maxOf(required, measured * targetBytesPerSecond / sourceRate)
            }
        }
        val current = file?.let(::serializedSize) ?: 0L
        // Adds the existing file size, the estimate and a 64 KiB margin; the new version itself is
        // not serialized here.
        checkSize(current + required + 64L * 1_024)
        return count
    }

    /**
     * Listed languages are estimated at 384 bytes per second of audio, all others at 512.
     */
    private fun estimatedBytesPerSecond(language: String): Long =
        if (language in setOf("pl", "en", "de", "fr", "es", "it", "pt", "vi", "cs", "sk")) 384L else 512L

    /**
     * The count includes the timestamp comment line that store writes.
     */
    private fun serializedSize(values: Properties): Long {
        var bytes = 0L
        // Counts the bytes Properties.store would write without keeping them.
        values.store(object : OutputStream() {
            override fun write(byte: Int) {
                bytes++
            }

            override fun write(buffer: ByteArray, offset: Int, length: Int) {
                bytes += length
            }
        }, null)
        return bytes
    }

    private fun checkSize(bytes: Long) {
        if (bytes > MAX_FILE_BYTES) throw DesktopTranscriptionException("desktop_transcription_error_size")
    }

    /**
     * Returns the primary transcript without tokens, for text search; null when no file exists.
     */
    @Synchronized fun readForSearch(recording: Path): DesktopTranscript? = properties(recording)?.let {
        if (it.getProperty("format") == "1") readTranscript(it, "", includeTokens = false)
        else {
            val primary = it.getProperty("primary"); val count = versionCount(it)
            val index = (0 until count).first { version -> it.getProperty("v$version.id") == primary }
            readTranscript(it, "v$index.current.", includeTokens = false)
        }
    }

    /**
     * Format 1 counts as one version; format 2 must state 1 to MAX_VERSIONS versions.
     */
    private fun versionCount(values: Properties): Int {
        if (values.getProperty("format") == "1") return 1
        val count = values.getProperty("versions").toInt()
        require(count in 1..DesktopTranscriptVersions.MAX_VERSIONS)
        return count
    }

    /**
     * Goes through readVersions, so the whole file is validated even though only the primary
     * transcript is returned.
     */
    @Synchronized fun read(recording: Path): DesktopTranscript? = readVersions(recording)?.primary?.transcript

    /**
     * Returns null when no file exists, otherwise every version, checked by validateVersions
     * before return.
     */
    @Synchronized fun readVersions(recording: Path): DesktopTranscriptVersions? {
        val values = properties(recording) ?: return null
        // A format 1 file becomes one version with id legacy, dated by the transcript file's
        // modification time clamped to zero or later.
        if (values.getProperty("format") == "1") return DesktopTranscriptVersions(
            listOf(
                DesktopTranscriptVersion(
                    "legacy", Files.getLastModifiedTime(path(recording), LinkOption.NOFOLLOW_LINKS)
                        .toMillis().coerceAtLeast(0), readTranscript(values, "")
                )
            ), "legacy"
        )

        val count = values.getProperty("versions").toInt()
        require(count in 1..DesktopTranscriptVersions.MAX_VERSIONS)
        return DesktopTranscriptVersions((0 until count).map { index ->
            val prefix = "v$index."
            val id = values.getProperty("${prefix}id")
            // Ids written by appendVersion are UUID strings, which fit this pattern.
            require(id.matches(Regex("[a-zA-Z0-9-]{1,64}")))
            val created = values.getProperty("${prefix}created").toLong()
            require(created >= 0)
            val editedValue = values.getProperty("${prefix}edited")
            require(editedValue == "true" || editedValue == "false")
            val edited = editedValue == "true"
            val current = readTranscript(values, "${prefix}current.")
            // Only edited versions carry an original. block.
            val original = if (edited) readTranscript(values, "${prefix}original.") else null
            // For each original segment, tokens come from automatic.N.tokens when that key exists,
            // else from the original segment's own tokens, else from the current segment when its
            // text equals the original text; unedited versions get an empty list.
            val automatic = original?.segments?.mapIndexed { segmentIndex, automaticSegment ->
                if (values.containsKey("${prefix}automatic.$segmentIndex.tokens")) readTokens(values, "${prefix}automatic.$segmentIndex.")
                else automaticSegment.tokens.ifEmpty {
                    // Without stored automatic tokens, reuse the current segment's tokens only
                    // when its text is unchanged.
                    current.segments.getOrNull(segmentIndex)?.takeIf { it.text == automaticSegment.text }?.tokens.orEmpty()
                }
            }.orEmpty()
            // Current segments whose text still equals the original text take the automatic tokens
            // back, because writeVersions stores an edited version's current block without tokens;
            // changed segments keep what the file holds.
            val effective = original?.let { base -> current.copy(segments = current.segments.mapIndexed { segmentIndex, effectiveSegment ->
                if (effectiveSegment.text == base.segments[segmentIndex].text) effectiveSegment.copy(tokens = automatic[segmentIndex]) else effectiveSegment
            }) } ?: current
            DesktopTranscriptVersion(
                id = id,
                createdAtMillis = created,
                transcript = effective,
                original = original?.let(::withoutTokens),
                automaticTokens = automatic
            )
        }, values.getProperty("primary")).also(::validateVersions)
    }

    private fun readTranscript(
        values: Properties,
        prefix: String,
        includeTokens: Boolean = true
    ): DesktopTranscript {
        val meta = metadata(values, prefix)
        // count may be 0, which gives an empty transcript.
        val count = values.getProperty("${prefix}count").toInt()
        require(count in 0..MAX_SEGMENTS)
        // A missing engine key falls back to a fixed default name; each segment is checked by
        // validate as it is built.
        val transcript = DesktopTranscript(meta.language, (0 until count).map { index ->
            val start = values.getProperty("$prefix$index.start").toLong()
            val end = values.getProperty("$prefix$index.end").toLong()
            // valueOf throws for a speaker name the enum lacks.
            val speaker = DesktopTranscriptSpeaker.valueOf(values.getProperty("$prefix$index.speaker"))
            val text = values.getProperty("$prefix$index.text")
            DesktopTranscriptSegment(
                start, end, speaker, text,
                if (includeTokens) readTokens(values, "$prefix$index.") else emptyList()
            ).also(::validate)
        }, values.getProperty("${prefix}engine", "whisper.cpp large-v3-turbo"),
            meta.requestedLanguage, meta.modelIdentity)
        // Segments must be sorted by start time; equal starts are allowed.
        require(transcript.segments.zipWithNext().all { (left, right) -> left.startMs <= right.startMs })
        require(transcript.engine.length in 1..200)
        return transcript
    }

    /**
     * requestedLanguage defaults to language, and modelIdentity to empty, when absent, so files
     * without these keys still load.
     */
    private fun metadata(values: Properties, prefix: String = ""): DesktopTranscriptMetadata {
        val language = values.getProperty("${prefix}language"); require(validLanguage(language))
        val requested = values.getProperty("${prefix}requestedLanguage", language)
        require(requested in DesktopTranscriptionOptions.LANGUAGES)
        val identity = values.getProperty("${prefix}modelIdentity", "")
        // An identity is two 64-character lowercase hex strings joined by a colon.
        require(identity.isEmpty() || identity.matches(Regex("[a-f0-9]{64}:[a-f0-9]{64}")))
        return DesktopTranscriptMetadata(language, requested, identity)
    }

    /**
     * Accepts auto or two or three lowercase letters; null fails.
     */
    private fun validLanguage(language: String?): Boolean =
        language != null && (language == "auto" || language.matches(Regex("[a-z]{2,3}")))

    /**
     * Appends a new version; the primary stays as it was unless this is the first version.
     */
    fun write(recording: Path, transcript: DesktopTranscript) {
        appendVersion(recording, transcript)
    }

    /**
     * Reads and rewrites the whole file; the first version appended also becomes primary.
     */
    @Synchronized fun appendVersion(recording: Path, transcript: DesktopTranscript): DesktopTranscriptVersions {
        val existing = readVersions(recording)
        if ((existing?.versions?.size ?: 0) >= DesktopTranscriptVersions.MAX_VERSIONS)
            throw DesktopTranscriptionException("desktop_transcription_versions_limit")
        // The new version gets a random UUID as its id and the current clock time.
        val version = DesktopTranscriptVersion(UUID.randomUUID().toString(), System.currentTimeMillis(), transcript)
        val versions = DesktopTranscriptVersions((existing?.versions ?: emptyList()) + version,
            existing?.primaryId ?: version.id)
        writeVersions(recording, versions)
        return versions
    }

    /**
     * Replaces each segment's text by position; texts must have one entry per segment, and times
     * and speakers stay unchanged.
     */
    @Synchronized fun editVersion(
        recording: Path,
        versionId: String,
        texts: List<String>
    ): DesktopTranscriptVersions = changeVersion(recording, versionId) { version ->
        require(texts.size == version.transcript.segments.size)
        val automatic = automaticTranscript(version)
        val edited = version.transcript.copy(segments = version.transcript.segments.mapIndexed { index, segment ->
            val text = texts[index].replace(Regex("[\\r\\n\\t]+"), " ").trim()
            when (text) {
                // Typing back the automatic text restores the automatic segment with its tokens;
                // any other new text drops the tokens, since their character offsets no longer
                // fit.
                automatic.segments[index].text -> automatic.segments[index]
                segment.text -> segment
                else -> segment.copy(text = text, tokens = emptyList()).also(::validate)
            }
        })
        // If every segment equals the automatic result, the version becomes unedited again; an
        // unchanged edit returns the version as is; otherwise the automatic result is split into a
        // token-free original and automaticTokens.
        when {
            edited == automatic -> version.copy(transcript = automatic, original = null, automaticTokens = emptyList())
            edited == version.transcript -> version
            else -> version.copy(
                transcript = edited,
                original = withoutTokens(automatic),
                automaticTokens = automatic.segments.map { it.tokens }
            )
        }
    }

    private fun withoutTokens(transcript: DesktopTranscript): DesktopTranscript =
        transcript.copy(segments = transcript.segments.map { it.copy(tokens = emptyList()) })

    /**
     * Rebuilds the automatic result by putting automaticTokens back on the original segments,
     * falling back to each segment's own tokens; an unedited version is its own automatic result.
     */
    private fun automaticTranscript(version: DesktopTranscriptVersion): DesktopTranscript =
        version.original?.copy(segments = version.original.segments.mapIndexed { index, segment ->
            segment.copy(tokens = version.automaticTokens.getOrElse(index) { segment.tokens })
        }) ?: version.transcript

    /**
     * Drops manual edits and returns the version to its automatic result with tokens.
     */
    @Synchronized fun restoreVersion(recording: Path, versionId: String): DesktopTranscriptVersions =
        changeVersion(recording, versionId) {
            version -> version.copy(transcript = automaticTranscript(version), original = null, automaticTokens = emptyList())
        }

    /**
     * Only the primary id changes; throws when no file exists or the id is unknown.
     */
    @Synchronized fun setPrimaryVersion(recording: Path, versionId: String): DesktopTranscriptVersions {
        val existing = requireNotNull(readVersions(recording)); require(existing.versions.any { it.id == versionId })
        val versions = existing.copy(primaryId = versionId); writeVersions(recording, versions); return versions
    }

    /**
     * The last remaining version cannot be deleted; when the primary is removed, the first
     * remaining version takes its place.
     */
    @Synchronized fun deleteVersion(recording: Path, versionId: String): DesktopTranscriptVersions {
        val existing = requireNotNull(readVersions(recording))
        require(existing.versions.size > 1 && existing.versions.any { it.id == versionId })
        val remaining = existing.versions.filterNot { it.id == versionId }
        val versions = DesktopTranscriptVersions(remaining,
            if (existing.primaryId == versionId) remaining.first().id else existing.primaryId)
        writeVersions(recording, versions); return versions
    }

    /**
     * Reads the versions, transforms the one with a matching id and writes them back; the result
     * must still pass validateVersions inside writeVersions.
     */
    private fun changeVersion(
        recording: Path,
        versionId: String,
        transform: (DesktopTranscriptVersion) -> DesktopTranscriptVersion
    ): DesktopTranscriptVersions {
        val existing = requireNotNull(readVersions(recording)); require(existing.versions.any { it.id == versionId })
        val versions = existing.copy(versions = existing.versions.map {
            if (it.id == versionId) transform(it) else it
        })
        writeVersions(recording, versions); return versions
    }

    /**
     * Runs on every read and before every write.
     */
    private fun validateVersions(versions: DesktopTranscriptVersions) {
        require(versions.versions.size in 1..DesktopTranscriptVersions.MAX_VERSIONS)
        require(versions.versions.map { it.id }.distinct().size == versions.versions.size)
        require(versions.versions.any { it.id == versions.primaryId })
        versions.versions.forEach { version ->
            version.original?.let { original ->
                require(original.segments.all { segment -> segment.tokens.isEmpty() })
                require(version.automaticTokens.size == original.segments.size)
                original.segments.forEachIndexed { segmentIndex, automatic ->
                    validate(automatic.copy(tokens = version.automaticTokens[segmentIndex]))
                }
                // Apart from segments, the original and current transcripts must be equal, so
                // language, engine and model identity cannot differ between them.
                require(original.copy(segments = version.transcript.segments) == version.transcript)
                require(original.segments.size == version.transcript.segments.size)
                // Edits may change text only: segment count, times and speakers must match.
                require(original.segments.zip(version.transcript.segments).all { (automatic, current) ->
                    automatic.startMs == current.startMs && automatic.endMs == current.endMs &&
                        automatic.speaker == current.speaker
                })
            }
        }
    }

    /**
     * Writes the whole file from scratch; the recording itself must exist as a regular file, not a
     * symlink.
     */
    private fun writeVersions(recording: Path, versions: DesktopTranscriptVersions) {
        DesktopTranscriptionFiles.checkAncestors(recording.parent)
        require(Files.isRegularFile(recording, LinkOption.NOFOLLOW_LINKS))
        validateVersions(versions)
        val values = Properties().apply {
            setProperty("format", "2")
            setProperty("versions", versions.versions.size.toString())
            setProperty("primary", versions.primaryId)
            versions.versions.forEachIndexed { index, version ->
                val prefix = "v$index."
                setProperty("${prefix}id", version.id)
                setProperty("${prefix}created", version.createdAtMillis.toString())
                setProperty("${prefix}edited", version.manuallyEdited.toString())
                // An edited version's current block is stored without tokens; readVersions
                // restores tokens for segments whose text still matches the original.
                putTranscript(this, "${prefix}current.",
                    if (version.original == null) version.transcript else withoutTokens(version.transcript))
                version.original?.let { original ->
                    putTranscript(this, "${prefix}original.", withoutTokens(original))
                    version.automaticTokens.forEachIndexed { segmentIndex, tokens ->
                        putTokens(this, "${prefix}automatic.$segmentIndex.", tokens)
                    }
                }
            }
        }
        // Checks the counted size plus a small margin before building the byte array.
        checkSize(serializedSize(values) + 64)
        // The header comment differs from the one serializedSize counted, hence the second check
        // on the real bytes.
        val bytes = ByteArrayOutputStream().use { output ->
            values.store(output, "bitCaller local transcript v2"); output.toByteArray()
        }
        // The serialized bytes are zeroed whether or not the write succeeds.
        try {
            checkSize(bytes.size.toLong())
            // Copies a format 1 file to a .v1 backup before format 2 first replaces it.
            preserveLegacyBackup(recording)
            DesktopTranscriptionFiles.atomicWrite(path(recording), bytes)
        } finally { bytes.fill(0) }
    }

    /**
     * Rejects an invalid transcript before any of its keys are set.
     */
    private fun putTranscript(values: Properties, prefix: String, transcript: DesktopTranscript) {
        require(validLanguage(transcript.language) && transcript.requestedLanguage in DesktopTranscriptionOptions.LANGUAGES &&
            transcript.segments.size <= MAX_SEGMENTS)
        require(transcript.modelIdentity.isEmpty() || transcript.modelIdentity.matches(Regex("[a-f0-9]{64}:[a-f0-9]{64}")))
        require(transcript.engine.length in 1..200)
        require(transcript.segments.zipWithNext().all { (left, right) -> left.startMs <= right.startMs })
        values.setProperty("${prefix}language", transcript.language)
        values.setProperty("${prefix}engine", transcript.engine)
        values.setProperty("${prefix}requestedLanguage", transcript.requestedLanguage)
        values.setProperty("${prefix}modelIdentity", transcript.modelIdentity)
        values.setProperty("${prefix}count", transcript.segments.size.toString())
        transcript.segments.forEachIndexed { index, segment ->
            validate(segment)
            values.setProperty("$prefix$index.start", segment.startMs.toString())
            values.setProperty("$prefix$index.end", segment.endMs.toString())
            values.setProperty("$prefix$index.speaker", segment.speaker.name)
            values.setProperty("$prefix$index.text", segment.text)
            putTokens(values, "$prefix$index.", segment.tokens)
        }
    }

    /**
     * Packs each token big-endian, the ByteBuffer default, into 28 bytes with null times as -1,
     * then encodes the buffer as Base64; an empty list writes no key, which readTokens reads back
     * as no tokens.
     */
    private fun putTokens(values: Properties, prefix: String, tokens: List<DesktopTranscriptToken>) {
        if (tokens.isEmpty()) return
        val buffer = ByteBuffer.allocate(tokens.size * TOKEN_BYTES)
        tokens.forEach { buffer.putInt(it.start).putInt(it.end).putFloat(it.probability)
            .putLong(it.startMs ?: -1L).putLong(it.endMs ?: -1L) }
        try {
            values.setProperty(prefix + "tokens", Base64.getEncoder().encodeToString(buffer.array()))
        } finally {
            buffer.array().fill(0)
        }
    }

    /**
     * Acts only while the file is still format 1; an existing .v1 must be a regular file and is
     * never overwritten.
     */
    private fun preserveLegacyBackup(recording: Path) {
        val file = path(recording)
        if (properties(recording)?.getProperty("format") != "1") return
        val backup = file.resolveSibling("${file.fileName}.v1")
        if (Files.exists(backup, LinkOption.NOFOLLOW_LINKS)) {
            require(Files.isRegularFile(backup, LinkOption.NOFOLLOW_LINKS))
            return
        }
        val bytes = Files.readAllBytes(file)
        try { DesktopTranscriptionFiles.createPrivate(backup, bytes) } finally { bytes.fill(0) }
    }

    /**
     * Removes the transcript and its .tmp and .v1 siblings in that order; a symlink among them is
     * deleted itself, and any other non-regular entry fails require, leaving the later ones in
     * place.
     */
    @Synchronized fun delete(recording: Path) {
        DesktopTranscriptionFiles.checkAncestors(recording.parent)
        val file = path(recording)
        listOf(file, file.resolveSibling("${file.fileName}.tmp"), file.resolveSibling("${file.fileName}.v1")).forEach {
            if (Files.exists(it, LinkOption.NOFOLLOW_LINKS)) {
                require(Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(it))
                Files.delete(it)
            }
        }
    }

    /**
     * Writes the given transcript as plain text or SRT to a new file; the stored transcript file
     * is not involved.
     */
    fun export(
        transcript: DesktopTranscript,
        destination: Path,
        format: DesktopTranscriptFormat,
        header: String = ""
    ) {
        val target = destination.toAbsolutePath().normalize()
        DesktopTranscriptionFiles.checkAncestors(target.parent)
        // Any format other than TXT yields SRT; a non-blank header becomes cue 1, timed from 0 to
        // 1 ms with its blank lines removed, and srt is called with 2 for the cues after it.
        val text = when (format) {
            // TXT output is a non-blank header trimmed at its end, then a blank line, the plain
            // text and a final newline.
            DesktopTranscriptFormat.TXT -> header.takeIf(String::isNotBlank)
                ?.trimEnd()?.plus("\n\n").orEmpty()
                .plus(transcript.plainText()).plus("\n")
            else ->
                if (header.isBlank()) transcript.srt()
                else "1\n00:00:00,000 --> 00:00:00,001\n" + header.lineSequence()
                    .filter(String::isNotBlank).joinToString("\n") + "\n\n" + transcript.srt(2)
        }
        // Encoded as UTF-8 and zeroed after the write attempt.
        val bytes = text.toByteArray(Charsets.UTF_8)
        try { DesktopTranscriptionFiles.createPrivate(target, bytes) } finally { bytes.fill(0) }
    }

    /**
     * An absent key decodes to an empty list.
     */
    private fun readTokens(values: Properties, prefix: String): List<DesktopTranscriptToken> {
        // 597,336 is the Base64 length of 16,000 tokens: 16,000 × 28 = 448,000 bytes, rounded up
        // to 149,334 groups of 3 bytes, times 4 characters.
        val encoded = values.getProperty(prefix + "tokens", ""); require(encoded.length <= 597_336)
        val raw = Base64.getDecoder().decode(encoded)
        try {
        require(raw.size % TOKEN_BYTES == 0 && raw.size / TOKEN_BYTES <= 16_000)
        val buffer = ByteBuffer.wrap(raw)
        return (0 until raw.size / TOKEN_BYTES).map {
            val start = buffer.int; val end = buffer.int; val probability = buffer.float
            val startMs = buffer.long; val endMs = buffer.long
            // -1 means a missing time, matching putTokens.
            DesktopTranscriptToken(start, end, probability, startMs.takeIf { it != -1L }, endMs.takeIf { it != -1L })
        }
        } finally { raw.fill(0) }
    }

    /**
     * Token offsets must lie within the segment text, times within 0 to 86,400,000 ms (24 hours),
     * and probability must be finite in 0..1; the text must be at most MAX_TEXT characters with no
     * NUL and no control characters other than newline and tab.
     */
    private fun validate(segment: DesktopTranscriptSegment) {
        require(segment.tokens.size <= 16_000)
        segment.tokens.forEach { token ->
            require(token.start >= 0 && token.end > token.start && token.end <= segment.text.length)
            require(token.probability.isFinite() && token.probability in 0f..1f)
            token.startMs?.let { require(it in 0..86_400_000) }
            token.endMs?.let { require(it in 0..86_400_000) }
            require(token.startMs == null || token.endMs == null || token.endMs >= token.startMs)
        }
        require(segment.startMs >= 0 && segment.endMs >= segment.startMs &&
            segment.endMs <= 86_400_000L)
        require(segment.text.length in 0..MAX_TEXT && segment.text.all { it.code != 0 && (!it.isISOControl() || it == '\n' || it == '\t') })
    }

    /**
     * Returns null when no transcript file exists; otherwise loads it after checking its
     * ancestors, that it is a regular non-symlink file, and the size cap.
     */
    private fun properties(recording: Path): Properties? {
        val file = path(recording); DesktopTranscriptionFiles.checkAncestors(file.parent)
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return null
        require(Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)); checkSize(Files.size(file))
        val rawBytes = FileChannel.open(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
            checkSize(channel.size()); val buffer = ByteBuffer.allocate(channel.size().toInt())
            // Reads until the buffer is full; a read that returns zero or end of stream fails
            // require.
            while (buffer.hasRemaining()) require(channel.read(buffer) > 0); buffer.array()
        }
        try {
            val values = Properties(); values.load(ByteArrayInputStream(rawBytes))
            // Only format 1 and format 2 files are accepted; the raw bytes are wiped after
            // parsing.
            require(values.getProperty("format") in setOf("1", "2")); return values
        } finally { rawBytes.fill(0) }
    }
}

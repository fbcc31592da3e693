package pl.aldemex.desktop

import pl.aldemex.sip.product.ProductServiceProfile

/**
 * Decides whether a recording may be transcribed, trying the explicit owner first, then matching
 * call history, then the service profile accounts.
 */
internal fun desktopTranscriptionAllowed(
    recording: DesktopRecording,
    accounts: List<DesktopAccount>,
    history: List<DesktopHistoryEntry>,
): Boolean {
    // An explicit owner decides alone: an unknown or duplicated account id yields false.
    recording.accountId?.let { owner ->
        return accounts.singleOrNull { it.id == owner }?.let(DesktopRecordings::transcriptionAllowed) ?: false
    }
    val inexactRecordingStart = recording.id.firstOrNull()?.isDigit() == true && recording.id.getOrNull(4) == '-'
    // Ids starting with a digit and with '-' at index 4 carry a start time only to the minute, so
    // the recording may start up to 59.999 s before the call.
    val startTolerance = if (inexactRecordingStart) 59_999L else 0L
    // A recording matches an answered call that started before it and ended at most 2 s before it;
    // a call at 10:00:00 lasting 30 s matches recordings starting up to 10:00:32.
    val matches = history.filter { item ->
        item.outcome == DesktopCallOutcome.ANSWERED &&
            recording.startedAtMillis <= item.startedAtMillis + item.durationSeconds * 1_000L + 2_000L &&
            recording.startedAtMillis + startTolerance >= item.startedAtMillis &&
            (recording.direction == null || recording.direction == item.direction) &&
            (recording.peer == null || recording.peer == item.peer)
    }.map { it.accountId }.distinct()
    if (matches.size == 1) {
        return accounts.singleOrNull { it.id == matches.single() }?.let(DesktopRecordings::transcriptionAllowed) ?: false
    }
    // Several candidate owners are accepted only if every one allows transcription.
    if (matches.isNotEmpty() && matches.any { owner -> accounts.none { it.id == owner && DesktopRecordings.transcriptionAllowed(it) } }) {
        return false
    }
    // With no history match, every account of this profile on its own server must allow it, and at
    // least one must exist.
    val serviceAccounts = accounts.filter {
        it.profile == ProductServiceProfile.OTOTELEFON && ProductServiceProfile.forServer(it.server) == ProductServiceProfile.OTOTELEFON
    }
    return serviceAccounts.isNotEmpty() && serviceAccounts.all(DesktopRecordings::transcriptionAllowed)
}

/**
 * Three-way merge: only fields the user changed between before and value override latest, so
 * concurrent changes to other fields survive.
 */
internal fun mergeDesktopTranscriptionOptions(
    before: DesktopTranscriptionOptions,
    value: DesktopTranscriptionOptions,
    latest: DesktopTranscriptionOptions,
): DesktopTranscriptionOptions = latest.copy(
    enabled = if (before.enabled != value.enabled) value.enabled else latest.enabled,
    automatic = if (before.automatic != value.automatic) value.automatic else latest.automatic,
    onlyOnAc = if (before.onlyOnAc != value.onlyOnAc) value.onlyOnAc else latest.onlyOnAc,
    onlyWhenIdle = if (before.onlyWhenIdle != value.onlyWhenIdle) value.onlyWhenIdle else latest.onlyWhenIdle,
    language = if (before.language != value.language) value.language else latest.language,
)

/*
 * Queues transcription of recordings and runs at most one job at a time on a low-priority worker
 * thread. A monitor thread ticks every second, and again on each wake, to cancel jobs that are no
 * longer allowed, finish a pending model deletion, pause or start work, and publish state. Job
 * state lives in an insertion-ordered map guarded by lock. Each change is followed by publish,
 * which notifies changed only when the snapshot differs from the last one sent. A job moves from
 * QUEUED or WAITING to RUNNING, then ends as COMPLETED, FAILED or CANCELLED, or goes back to
 * WAITING when a pause reason interrupts it; the read, edit, search and export methods wrap
 * DesktopTranscriptStore and map unexpected errors to a generic file error key.
 */
package pl.aldemex.desktop

import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * options is read again on every call, so a setting change takes effect at the next check;
 * usableSpace can be replaced to control the free-space check in run.
 */
internal class DesktopTranscriptionService(
    private val recordings: DesktopRecordings,
    private val options: () -> DesktopTranscriptionOptions,
    private val authorized: (String) -> Boolean,
    private val canRun: () -> Boolean = { true },
    private val changed: (DesktopTranscriptionSnapshot) -> Unit = {},
    private val modelManager: DesktopTranscriptionModelManager = DesktopTranscriptionModelManager(),
    private val engine: DesktopTranscriptionEngine = DesktopWhisperTranscriptionEngine(),
    private val platform: DesktopTranscriptionPlatform = DesktopTranscriptionSystemPlatform(),
    private val usableSpace: (Path) -> Long = { Files.getFileStore(it).usableSpace },
) : AutoCloseable {
    // Guards jobs, active and modelDeletionSubmitted; publish takes lock inside publicationLock,
    // and every shown call of publish happens after lock has been released.
    private val lock = Any()
    // Makes the compare-and-notify in publish atomic, so two threads cannot send the same snapshot
    // twice or send an older one after a newer one.
    private val publicationLock = Any()
    // Insertion order is the queue order used by tick and the age order used by trimHistory;
    // re-enqueueing an existing id replaces the value but keeps the key's original position.
    private val jobs = linkedMapOf<String, DesktopTranscriptionJob>()
    // A single thread means the startup cleanup, each run and the model-deletion check all execute
    // one after another in submission order.
    private val worker =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "bitcaller-transcription").apply {
                isDaemon = true
                priority = Thread.MIN_PRIORITY
            }
        }
    // A single thread means ticks never overlap, so cachedConditions and conditionsCheckedAt are
    // only touched from here.
    private val monitor =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "bitcaller-transcription-state").apply { isDaemon = true }
        }

    @Volatile
    private var closed = false

    // Set by deleteModel and cleared only in the delete callback; while it is set, enqueue and
    // downloadModel refuse, and tick starts no job.
    @Volatile
    private var deletingModel = false
    // Ensures modelManager.delete is called once per request, even though both the worker and
    // every tick call completeModelDeletionWhenSafe.
    private var modelDeletionSubmitted = false

    // Control of the running job, set by tick and cleared in run's finally only if it is still the
    // same control.
    @Volatile
    private var active: Control? = null

    @Volatile
    private var lastSnapshot: DesktopTranscriptionSnapshot? = null
    // Platform conditions are probed at most once every two seconds; a failed probe becomes nulls,
    // which fail both the AC and the idle checks.
    private var cachedConditions = DesktopTranscriptionConditions(null, null)
    private var conditionsCheckedAt = 0L

    init {
        // Queued on the worker before any run, so leftover work directories are cleared before a
        // new job uses the folder; failures are ignored.
        worker.execute {
            runCatching {
                DesktopTranscriptionFiles.checkAncestors(recordings.root)
                val work = recordings.root.resolve(".transcription-work")
                DesktopTranscriptionFiles.clearDirectory(work)
            }
        }
        modelManager.inspect()
        monitor.scheduleWithFixedDelay({ runCatching { tick() } }, 0L, 1L, TimeUnit.SECONDS)
    }

    // Copies the job list under lock, so callers get a stable list that later changes do not
    // alter.
    fun snapshot(): DesktopTranscriptionSnapshot =
        synchronized(lock) {
            DesktopTranscriptionSnapshot(modelManager.snapshot(), jobs.values.toList())
        }

    // Returns false for an unsupported language, a closed service, a pending model deletion,
    // disabled options, an unauthorized id, a job already live for this id, or a full queue. It
    // throws DesktopTranscriptionException when the recording cannot be read or has no room for
    // another version.
    fun enqueue(
        id: String,
        language: String? = null,
    ): Boolean {
        if (language != null && language !in DesktopTranscriptionOptions.LANGUAGES) return false
        if (closed || deletingModel || !options().enabled || !allowed(id)) return false
        // File checks run before taking lock, so slow disk access does not block tick or snapshot.
        try {
            val input = recordings.playbackPath(id)
            val duration = DesktopWhisperTranscriptionEngine.canonicalDuration(input)
            val requestedLanguage = language ?: options().validated().language
            DesktopTranscriptStore.checkAppendCapacity(input, duration, requestedLanguage)
        } catch (error: DesktopTranscriptionException) {
            throw error
        } catch (_: Exception) {
            throw DesktopTranscriptionException("desktop_transcription_error_file")
        }
        val queued =
            synchronized(lock) {
                val current = jobs[id]
                // Finished jobs for the same id are overwritten, so a recording can be transcribed
                // again after it completes, fails or is cancelled.
                if (current != null && current.state in LIVE_STATES) return false
                // Only live jobs count against MAX_QUEUE; finished history does not.
                if (jobs.values.count { it.state in LIVE_STATES } >= MAX_QUEUE) return false
                val requestedLanguage = language ?: options().validated().language
                // The language is fixed at enqueue time, so a later change to the default language
                // does not affect a job that is already queued.
                jobs[id] =
                    DesktopTranscriptionJob(
                        id = id,
                        state = DesktopTranscriptionJobState.QUEUED,
                        language = requestedLanguage,
                    )
                trimHistory()
                true
            }
        if (!queued) return false
        publish()
        // Wakes the monitor so the job can start now instead of at the next scheduled tick.
        wake()
        return true
    }

    // Clearing pauseMessage makes run record CANCELLED rather than WAITING; unknown or finished
    // ids leave the map unchanged.
    fun cancel(id: String) {
        synchronized(lock) {
            active?.takeIf { it.id == id }?.apply {
                pauseMessage = null
                cancelled.set(true)
            }
            val current = jobs[id]
            if (current != null && current.state in LIVE_STATES) {
                jobs[id] = current.copy(
                    state = DesktopTranscriptionJobState.CANCELLED,
                    estimatedSeconds = null,
                    message = "desktop_transcription_job_cancelled",
                )
            }
        }
        publish()
    }

    fun cancelAll() {
        // Works from a snapshot, so a job enqueued while this loop runs is not cancelled.
        snapshot().jobs.filter { it.state in LIVE_STATES }.forEach { cancel(it.id) }
    }

    // Cancels every live job when transcription is disabled, or only the jobs whose recordings are
    // no longer authorized; disabling also cancels a model download.
    fun optionsChanged() {
        val value = options().validated()
        synchronized(lock) {
            jobs.values.toList()
                .filter { it.state in LIVE_STATES && (!value.enabled || !allowed(it.id)) }
                .forEach { job ->
                    active?.takeIf { it.id == job.id }?.apply {
                        pauseMessage = null
                        cancelled.set(true)
                    }
                    jobs[job.id] = job.copy(
                        state = DesktopTranscriptionJobState.CANCELLED,
                        estimatedSeconds = null,
                        message = "desktop_transcription_job_cancelled",
                    )
                }
        }
        if (!value.enabled) modelManager.cancel()
        publish()
        wake()
    }

    fun downloadModel(): Boolean {
        if (closed || deletingModel || !options().enabled) return false
        return modelManager.download()
    }

    fun cancelDownload() = modelManager.cancel()

    // The flag is set before cancelling, so no tick can start a new job in between. The worker
    // task runs only after any current run has finished, and tick retries each second while the
    // engine still reports running.
    fun deleteModel() {
        if (closed) return
        deletingModel = true
        cancelAll()
        modelManager.cancel()
        worker.execute { completeModelDeletionWhenSafe() }
    }

    // These readers turn any failure, including an unknown id, into null or zero.
    fun transcript(id: String): DesktopTranscript? =
        runCatching { DesktopTranscriptStore.read(recordings.playbackPath(id)) }.getOrNull()

    fun versionCount(id: String): Int =
        runCatching { DesktopTranscriptStore.readVersionCount(recordings.playbackPath(id)) }.getOrDefault(0)

    fun metadata(id: String): DesktopTranscriptMetadata? =
        runCatching { DesktopTranscriptStore.readMetadata(recordings.playbackPath(id)) }.getOrNull()

    fun versions(id: String): DesktopTranscriptVersions? =
        runCatching { DesktopTranscriptStore.readVersions(recordings.playbackPath(id)) }.getOrNull()

    fun editVersion(
        id: String,
        versionId: String,
        texts: List<String>,
    ): DesktopTranscriptVersions =
        mutateVersion(id) { DesktopTranscriptStore.editVersion(it, versionId, texts) }

    fun restoreVersion(
        id: String,
        versionId: String,
    ): DesktopTranscriptVersions = mutateVersion(id) { DesktopTranscriptStore.restoreVersion(it, versionId) }

    fun setPrimaryVersion(
        id: String,
        versionId: String,
    ): DesktopTranscriptVersions =
        mutateVersion(id) { DesktopTranscriptStore.setPrimaryVersion(it, versionId) }

    fun deleteVersion(
        id: String,
        versionId: String,
    ): DesktopTranscriptVersions = mutateVersion(id) { DesktopTranscriptStore.deleteVersion(it, versionId) }

    // The action runs inside withRecording and its result is carried out through result. If the
    // block never runs, requireNotNull throws, and that error, like the check on closed, is
    // reported as the generic file error key.
    private fun mutateVersion(
        id: String,
        action: (Path) -> DesktopTranscriptVersions,
    ): DesktopTranscriptVersions =
        try {
            check(!closed)
            var result: Result<DesktopTranscriptVersions>? = null
            recordings.withRecording(id) { result = runCatching { action(it) } }
            requireNotNull(result).getOrThrow()
        } catch (error: DesktopTranscriptionException) {
            throw error
        } catch (_: Exception) {
            throw DesktopTranscriptionException("desktop_transcription_error_file")
        }

    fun search(
        query: String,
        cancelled: () -> Boolean = { false },
    ): Set<String> = searchMatches(query, cancelled).keys

    // Returns the first matching segment of each recording in list order and skips unreadable
    // ones. On caller cancellation, close or thread interrupt it returns the matches found so far.
    fun searchMatches(
        query: String,
        cancelled: () -> Boolean = { false },
    ): Map<String, DesktopTranscriptSegment> {
        val matches = linkedMapOf<String, DesktopTranscriptSegment>()
        recordings.list().forEach { recording ->
            if (cancelled() || closed || Thread.currentThread().isInterrupted) return matches
            val first =
                runCatching {
                    DesktopTranscriptStore.readForSearch(recordings.playbackPath(recording.id))
                }.getOrNull()
                    ?.firstMatch(query)
            if (first != null) matches[recording.id] = first
        }
        return matches
    }

    fun export(
        id: String,
        path: Path,
        format: DesktopTranscriptFormat,
        header: String = "",
    ) {
        // A missing or unreadable transcript is reported with the same file error key as a failed
        // write.
        val transcript =
            transcript(id) ?: throw DesktopTranscriptionException("desktop_transcription_error_file")
        try {
            DesktopTranscriptStore.export(transcript, path, format, header)
        } catch (_: FileAlreadyExistsException) {
            throw DesktopTranscriptionException("desktop_transcription_error_exists")
        } catch (_: Exception) {
            throw DesktopTranscriptionException("desktop_transcription_error_file")
        }
    }

    fun deleteTranscript(id: String) {
        // Cancelling first flags a running job for this recording; run checks again inside
        // withRecording before appending, so it does not write a version after the delete.
        cancel(id)
        recordings.withRecording(id) { DesktopTranscriptStore.delete(it) }
    }

    // Order matters: jobs that are no longer allowed are cancelled before a job is picked, and the
    // platform is probed only when there is work to do.
    private fun tick() {
        if (closed) return
        modelManager.refreshSpace()
        optionsChangedWithoutWake()
        completeModelDeletionWhenSafe()
        val value = options().validated()
        val hasWork = synchronized(lock) { active != null || jobs.values.any { it.state in LIVE_STATES } }
        val pause = if (value.enabled && hasWork) waitReason(value) else null
        val control =
            synchronized(lock) {
                // While a job runs, no second job starts; a new pause reason cancels the run with
                // pauseMessage set, so run puts the job back to WAITING.
                active?.let {
                    if (pause != null && !it.cancelled.get()) {
                        it.pauseMessage = pause
                        it.cancelled.set(true)
                    }
                    return@synchronized null
                }
                if (!value.enabled || deletingModel) return@synchronized null
                val waiting = jobs.values.filter {
                    it.state == DesktopTranscriptionJobState.QUEUED ||
                        it.state == DesktopTranscriptionJobState.WAITING
                }
                // Priority example: if the engine still reports running and the model is missing,
                // waiting jobs show the helper error, not model missing. WAITING is still live, so
                // a later tick retries them.
                val message = when {
                    engine.isRunning() -> "desktop_transcription_error_helper"
                    pause != null -> pause
                    !modelManager.ready() -> "desktop_transcription_model_missing"
                    else -> null
                }
                if (message != null) {
                    waiting.forEach { job ->
                        jobs[job.id] = job.copy(
                            state = DesktopTranscriptionJobState.WAITING,
                            estimatedSeconds = null,
                            message = message,
                        )
                    }
                    return@synchronized null
                }
                // Takes the first waiting job in map order; a job with no stored language uses the
                // current default.
                waiting
                    .firstOrNull()
                    ?.let { job ->
                        val requestedLanguage = job.language ?: value.language
                        val next = Control(job.id, requestedLanguage)
                        active = next
                        jobs[job.id] = job.copy(
                            state = DesktopTranscriptionJobState.RUNNING,
                            progress = 0f,
                            message = "",
                        )
                        next
                    }
            }
        publish()
        // Submitted after publish, outside lock, so subscribers see RUNNING before work begins.
        control?.let { worker.execute { run(it) } }
    }

    // The check-and-set under lock lets only one caller submit the deletion. The callback clears
    // both flags, allowing later deletions, and wakes the queue, whose jobs then wait with model
    // missing.
    private fun completeModelDeletionWhenSafe() {
        if (closed) return
        val ready =
            synchronized(lock) {
                if (!deletingModel || modelDeletionSubmitted || active != null || engine.isRunning()) {
                    false
                } else {
                    modelDeletionSubmitted = true
                    true
                }
            }
        if (ready) {
            modelManager.delete {
                synchronized(lock) {
                    modelDeletionSubmitted = false
                    deletingModel = false
                }
                publish()
                wake()
            }
        }
    }

    // Same filter as optionsChanged, but it leaves the model download alone and neither publishes
    // nor wakes, since tick publishes itself.
    private fun optionsChangedWithoutWake() {
        val enabled = options().enabled
        synchronized(lock) {
            jobs.values.toList()
                .filter { it.state in LIVE_STATES && (!enabled || !allowed(it.id)) }
                .forEach { job ->
                    active?.takeIf { it.id == job.id }?.apply {
                        pauseMessage = null
                        cancelled.set(true)
                    }
                    jobs[job.id] = job.copy(
                        state = DesktopTranscriptionJobState.CANCELLED,
                        estimatedSeconds = null,
                        message = "desktop_transcription_job_cancelled",
                    )
                }
        }
    }

    // Each run gets its own work directory; finally clears it, and deleteIfExists on the parent
    // only succeeds once it is empty, with the error otherwise swallowed.
    private fun run(control: Control) {
        val work =
            recordings.root
                .resolve(".transcription-work")
                .resolve(UUID.randomUUID().toString())
        try {
            checkCancellation(control)
            val source = recordings.playbackPath(control.id)
            // Repeated here because the recording may have changed since it was enqueued.
            DesktopTranscriptStore.checkAppendCapacity(
                source,
                DesktopWhisperTranscriptionEngine.canonicalDuration(source),
                control.language,
            )
            DesktopTranscriptionFiles.prepareDirectory(work)
            val inputSize = Files.size(source)
            // Requires half the input size plus 128 MiB free; a 200,000,000-byte input needs
            // 100,000,000 bytes plus 134,217,728.
            if (usableSpace(work) < inputSize / 2 + 128L * 1024 * 1024) {
                throw DesktopTranscriptionException("desktop_transcription_error_space")
            }
            // Rounded-up division with a floor of 60 seconds: 9,600,044 bytes gives (9,600,000 × 4
            // + 63,999) / 64,000 = 600, so estimatedTotal is 1200.
            val estimatedSeconds = maxOf(60L, ((inputSize - 44L) * 4 + 63_999) / 64_000)
            val estimatedTotal = estimatedSeconds * 2L
            synchronized(lock) {
                jobs[control.id]?.takeIf { it.state == DesktopTranscriptionJobState.RUNNING }?.let {
                    jobs[control.id] = it.copy(estimatedSeconds = estimatedTotal)
                }
            }
            publish()
            val started = System.nanoTime()
            var highestProgress = 0f
            val transcript = engine.transcribe(
                input = source,
                model = modelManager.modelPath,
                vadModel = modelManager.vadPath,
                workDirectory = work,
                language = control.language,
                cancelled = { isCancelled(control) },
            ) { progress ->
                val bounded = progress.coerceIn(highestProgress, 1f)
                highestProgress = bounded
                val elapsed = (System.nanoTime() - started) / 1_000_000_000L
                // Switch to a rate-based estimate once enough progress and time have been observed.
                val remaining =
                    if (bounded >= 0.05f && elapsed >= 5L) {
                        (elapsed * (1.0 - bounded) / bounded).toLong()
                    } else {
                        (estimatedTotal - elapsed).coerceAtLeast(1L)
                    }
                // Only updates a job still RUNNING, so a concurrent cancel is not overwritten by
                // progress.
                synchronized(lock) {
                    jobs[control.id]?.takeIf { it.state == DesktopTranscriptionJobState.RUNNING }?.let {
                        jobs[control.id] = it.copy(progress = bounded, estimatedSeconds = remaining)
                    }
                }
                publish()
            }
            checkCancellation(control)
            var appended: Result<DesktopTranscriptVersions>? = null
            // Checked again inside withRecording so a cancel or delete made just before the append
            // is honoured; the version is stamped with the requested language and model identity.
            recordings.withRecording(control.id) { file ->
                appended = runCatching {
                    checkCancellation(control)
                    DesktopTranscriptStore.appendVersion(
                        file,
                        transcript.copy(
                            requestedLanguage = control.language,
                            modelIdentity = modelManager.modelIdentity,
                        ),
                    )
                }
            }
            val saved = requireNotNull(appended).getOrThrow()
            update(
                control.id,
                DesktopTranscriptionJobState.COMPLETED,
                1f,
                if (saved.versions.size > 1) "desktop_transcription_version_created" else "",
            )
        } catch (_: DesktopTranscriptionCancelled) {
            // A pause keeps the job live as WAITING with progress reset, so a later tick restarts
            // it from the beginning.
            val pause = control.pauseMessage
            if (pause != null && options().enabled && allowed(control.id) && !closed) {
                update(control.id, DesktopTranscriptionJobState.WAITING, 0f, pause)
            } else {
                update(control.id, DesktopTranscriptionJobState.CANCELLED, 0f, "desktop_transcription_job_cancelled")
            }
        } catch (error: Exception) {
            // An error raised while cancellation was already in effect counts as a cancel, not a
            // failure.
            if (isCancelled(control)) {
                update(control.id, DesktopTranscriptionJobState.CANCELLED, 0f, "desktop_transcription_job_cancelled")
            } else {
                update(
                    control.id,
                    DesktopTranscriptionJobState.FAILED,
                    0f,
                    (error as? DesktopTranscriptionException)?.safeMessage ?: "desktop_transcription_error_file",
                )
            }
        } finally {
            runCatching { DesktopTranscriptionFiles.clearDirectory(work) }
            runCatching { Files.deleteIfExists(work.parent) }
            synchronized(lock) { if (active == control) active = null }
            publish()
            // Wakes the monitor so the next waiting job starts at once.
            wake()
        }
    }

    // Replaces the job and keeps only its language; estimatedSeconds is cleared, and a missing
    // entry is recreated with a null language.
    private fun update(
        id: String,
        state: DesktopTranscriptionJobState,
        progress: Float,
        message: String?,
    ) {
        synchronized(lock) {
            // A job queued again after this run was cancelled belongs to the next run, so it is
            // left as it is.
            if (jobs[id]?.state == DesktopTranscriptionJobState.QUEUED) return@synchronized
            jobs[id] = jobs[id].let { existing ->
                DesktopTranscriptionJob(
                    id = id,
                    state = state,
                    progress = progress,
                    estimatedSeconds = null,
                    message = message,
                    language = existing?.language,
                )
            }
        }
        publish()
    }

    // Returns a message key or null, checked in order: canRun, then AC power, then idle time. An
    // unknown power state counts as not on AC, and unknown idle time as -1, below the 60,000 ms
    // minimum.
    private fun waitReason(value: DesktopTranscriptionOptions): String? {
        if (!canRun()) return "desktop_transcription_wait_call"
        if (!value.onlyOnAc && !value.onlyWhenIdle) return null
        val now = System.nanoTime()
        if (now - conditionsCheckedAt > TimeUnit.SECONDS.toNanos(2)) {
            cachedConditions =
                runCatching { platform.conditions() }
                    .getOrDefault(DesktopTranscriptionConditions(null, null))
            conditionsCheckedAt = now
        }
        if (value.onlyOnAc && cachedConditions.onAc != true) return "desktop_transcription_wait_ac"
        if (value.onlyWhenIdle && (cachedConditions.idleMillis ?: -1L) < IDLE_MIN_MILLIS) {
            return "desktop_transcription_wait_idle"
        }
        return null
    }

    // The engine polls this, so disabling transcription or revoking authorization stops a running
    // job within the engine's next check.
    private fun isCancelled(control: Control): Boolean =
        closed || control.cancelled.get() || !options().enabled || !allowed(control.id)

    private fun checkCancellation(control: Control) {
        if (isCancelled(control)) throw DesktopTranscriptionCancelled()
    }

    // A throwing authorization check counts as denied.
    private fun allowed(id: String): Boolean = runCatching { authorized(id) }.getOrDefault(false)

    private fun publish() {
        synchronized(publicationLock) {
            // Computed inside publicationLock, so the snapshot compared and sent is the latest one
            // at that point.
            val current = snapshot()
            if (current != lastSnapshot) {
                lastSnapshot = current
                runCatching { changed(current) }
            }
        }
    }

    private fun wake() {
        if (closed) return
        runCatching {
            // After close shuts the monitor down, execute throws, and that error is swallowed
            // here.
            monitor.execute { runCatching { tick() } }
        }
    }

    // Drops the oldest finished jobs until at most MAX_HISTORY remain and stops early when only
    // live jobs are left; MAX_QUEUE keeps live jobs at 100 or fewer.
    private fun trimHistory() {
        while (jobs.size > MAX_HISTORY) {
            val removable = jobs.entries.firstOrNull { it.value.state !in LIVE_STATES } ?: return
            jobs.remove(removable.key) ?: return
        }
    }

    // Returns without waiting; the running job sees closed through isCancelled and finishes as
    // CANCELLED on the worker.
    override fun close() {
        if (closed) return
        closed = true
        active?.cancelled?.set(true)
        monitor.shutdownNow()
        worker.shutdown()
        modelManager.close()
    }

    // Shared by the monitor, API callers and the worker; tick writes pauseMessage before setting
    // cancelled, so run can read the reason when it catches the cancellation.
    private class Control(
        val id: String,
        val language: String,
    ) {
        val cancelled = AtomicBoolean(false)

        @Volatile
        var pauseMessage: String? = null
    }

    companion object {
        private const val MAX_QUEUE = 100
        private const val MAX_HISTORY = 200
        const val IDLE_MIN_MILLIS = 60_000L
        /**
         * Jobs in these states block a duplicate enqueue, count against MAX_QUEUE and are never
         * trimmed.
         */
        private val LIVE_STATES =
            setOf(
                DesktopTranscriptionJobState.QUEUED,
                DesktopTranscriptionJobState.WAITING,
                DesktopTranscriptionJobState.RUNNING,
            )
    }
}

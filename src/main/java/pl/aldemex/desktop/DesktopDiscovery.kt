/*
 * Advertises this installation to colleagues on the local network and finds theirs, using Avahi
 * helpers run as child processes. All mutable state is touched only on the single worker thread:
 * public calls, process output lines, scan timeouts and probe results are all queued through
 * submit. A 3-second task compares the key from desktopDiscoveryLan with the last one, and a
 * 1-second task expires and renews leases. A change of network, account or screen stops the browse
 * and bumps epochs so that late callbacks from older processes are ignored. Browsed records become
 * candidates, which are shown as peers only after the liveness probe grants a lease, and every
 * change is pushed to changed as a DesktopDiscoveryState.
 */
package pl.aldemex.desktop

import java.net.NetworkInterface
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import pl.aldemex.sip.product.ColleagueAdvertisementPolicy
import pl.aldemex.sip.product.ColleagueAdvertisements
import pl.aldemex.sip.product.ColleagueConfig
import pl.aldemex.sip.product.ColleaguePeers
import pl.aldemex.sip.product.ColleagueProtocol

/**
 * Returns a key for the current LAN, or null when discovery must not run. The key joins interface
 * name, address, prefix and gateway, so a change in any of them counts as a new network in
 * reconcileNetwork.
 */
internal fun desktopDiscoveryLan(): String? {
    val active = NetworkInterface.getNetworkInterfaces()?.toList()
        ?.filter { it.isUp && !it.isLoopback } ?: return null
    // Every active interface must be a physical device listed under /sys/class/net.
    if (active.isEmpty() || active.any { it.isPointToPoint || it.isVirtual || !Files.exists(Path.of("/sys/class/net", it.name, "device")) }) return null
    val route = DesktopNetwork.read()
    // Only route sources 1 and 3 are accepted, and the route's interface must be one of the active
    // interfaces and must support multicast.
    if (route.source !in setOf(1, 3) ||
        active.none { it.name == route.interfaceName && it.supportsMulticast() }
    ) return null
    return "${route.interfaceName}:${route.address}/${route.prefix}:${route.gateway}"
}

/**
 * Linux discovery platform. Avahi command-line tools publish and resolve
 * the colleague DNS-SD service.
 */
internal class DesktopDiscovery(
    private val installation: UUID,
    private val changed: (DesktopDiscoveryState) -> Unit,
    private val network: () -> String? = { desktopDiscoveryLan() },
    private val launch: (List<String>) -> Process = {
        ProcessBuilder(it).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    },
    private val scanMillis: Long = 30_000L,
    private val probe: (List<DesktopAvahiRecord>) -> Set<String> =
        DesktopMdnsLiveness::probe,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val leaseMillis: Long = 30_000L,
) : DiscoveryPlatform {
    // Set once by close; queued actions and reader loops check it before doing any work.
    private val closed = AtomicBoolean()
    // Lines handed to the worker but not yet handled, counted across all reader threads; the
    // backlog is capped at 256.
    private val queuedLines = AtomicInteger()

    // Published for bounded close timing only. Operational handlers never
    // inspect or signal this reference.
    @Volatile private var workerThread: Thread? = null
    // Every state change runs on this one thread, which is why the plain fields below are used
    // without locks.
    private val worker = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "bitcaller-discovery").apply {
            isDaemon = true
            workerThread = this
        }
    }
    private var configs: List<ColleagueConfig> = emptyList()
    private var browseAccount: String? = null
    private var screenOpen = false
    private var lan: String? = null
    // Increases on every LAN change and is passed to the advertisement policy as the generation,
    // or null while there is no LAN.
    private var networkEpoch = 0L
    private var failed = false
    private var lastScanFound = false

    private var search: Process? = null
    private var timeout: ScheduledFuture<*>? = null
    // Increases on every start and stop of a search, so output, exit and timeout callbacks from an
    // older process fall through.
    private var searchEpoch = 0L
    private val advertisements = LinkedHashMap<String, Process>()
    // Accounts whose advertiser could not start or has exited; they are published again only by
    // browse.
    private val failedAdvertisements = mutableSetOf<String>()
    private val policy = ColleagueAdvertisements()
    private val peers = ColleaguePeers()
    // Browsed services keyed by service name, at most 200. peers holds only those candidates that
    // have a live lease.
    private val candidates = LinkedHashMap<String, Candidate>()
    // Changes whenever candidates are cleared, so a probe started before the change throws its
    // result away.
    private var leaseEpoch = 0L
    private var probing = false
    private var nextProbe = 0L
    // The probe blocks, so it runs here while the worker keeps handling output lines and leases.
    private val probeWorker = Executors.newSingleThreadExecutor { Thread(it, "bitcaller-lan-liveness").apply { isDaemon = true } }

    init {
        require(scanMillis > 0L && leaseMillis > 0L)
        // Both periodic tasks run first at once; the first reconcileNetwork sets lan and starts
        // advertising.
        worker.scheduleWithFixedDelay({ if (!closed.get()) reconcileNetwork() }, 0L, 3L, TimeUnit.SECONDS)
        worker.scheduleWithFixedDelay({ if (!closed.get()) checkLiveness() }, 0L, 1L, TimeUnit.SECONDS)
    }

    // The config of the browsed account, or a default ColleagueConfig when no config matches it.
    private val config get() = configs.firstOrNull { it.accountId == browseAccount } ?: ColleagueConfig()

    override fun update(values: List<ColleagueConfig>) {
        // Copied on the caller's thread so that later changes to the caller's list cannot reach
        // the worker.
        val copy = values.toList()
        submit {
            // An identical list changes nothing, so repeated updates restart neither search nor
            // advertisements.
            if (configs == copy) return@submit
            val previous = config
            configs = copy
            // Only a change to the browsed account's config restarts the search; startSearch
            // returns early if reconcileNetwork has already started one.
            val browseChanged = previous != config
            if (browseChanged) stopSearch()
            reconcileNetwork()
            reconcileAdvertisements()
            if (browseChanged && screenOpen) startSearch()
            publish()
        }
    }

    override fun browse(accountId: String?) = submit {
        stopSearch()
        browseAccount = accountId
        screenOpen = true
        // Opening discovery clears an earlier search failure.
        failed = false
        reconcileNetwork()
        // After a failed advertisement, withdraw every advertisement and
        // publish them all again.
        if (failedAdvertisements.isNotEmpty()) {
            policy.update(emptyList(), null)
            advertisements.values.toList().forEach(::terminate)
            advertisements.clear()
            failedAdvertisements.clear()
            reconcileAdvertisements()
        }
        startSearch()
        publish()
    }

    override fun stopBrowse() = submit {
        screenOpen = false
        stopSearch()
        publish()
    }

    // Actions submitted after close are dropped, and rejection by an executor that is already shut
    // down is swallowed.
    private fun submit(action: () -> Unit) {
        if (closed.get()) return
        runCatching { worker.execute { if (!closed.get()) action() } }
    }

    private fun reconcileNetwork() {
        // A network lookup that throws counts as having no LAN.
        val next = runCatching { network() }.getOrNull()
        if (next == lan) return
        stopSearch()
        lan = next
        networkEpoch += 1L
        failed = false
        reconcileAdvertisements()
        if (screenOpen) startSearch()
        publish()
    }

    private fun reconcileAdvertisements() {
        // The generation is passed only when there is a LAN, and null otherwise.
        for (change in policy.update(configs, lan?.let { networkEpoch })) when (change.action) {
            ColleagueAdvertisementPolicy.Action.WITHDRAW -> {
                failedAdvertisements.remove(change.accountId)
                advertisements.remove(change.accountId)?.let(::terminate)
            }
            ColleagueAdvertisementPolicy.Action.ANNOUNCE -> {
                // An account without a group is skipped and is not marked failed.
                val group = ColleagueProtocol.group(change.config.server, change.config.login) ?: continue
                try {
                    val txt = ColleagueProtocol.txt(ColleagueProtocol.encode(group, ColleagueProtocol.Peer(installation, change.config.entry())))
                    // Arguments are the script, the interface name taken from the LAN key, the
                    // service name, the service type, port 49156, and then every TXT entry as
                    // key=value.
                    val command = listOf("/usr/bin/python3", "-B", "-c", advertisementScript, lan!!.substringBefore(':'),
                        ColleagueProtocol.serviceName(installation, change.accountId), "_bitcaller._udp", "49156") +
                        txt.map { "${it.key}=${it.value}" }
                    val process = launch(command)
                    advertisements[change.accountId] = process
                    // Advertiser output is ignored; only the end of the process matters.
                    readProcess(process, {}) {
                        // An exited advertiser marks the account's publication
                        // as failed.
                        if (advertisements[change.accountId] === process) {
                            advertisements.remove(change.accountId)
                            terminate(process)
                            failedAdvertisements += change.accountId
                            publish()
                        }
                    }
                } catch (_: Exception) {
                    failedAdvertisements += change.accountId
                } finally {
                    // The group key is zeroed after each use, whether announcing succeeded or not.
                    group.key.fill(0)
                }
            }
        }
    }

    private fun startSearch() {
        // A search needs no running search, a LAN and a config that allows browsing.
        if (search != null || lan == null || !config.canBrowse()) return
        lastScanFound = false
        // Captured so that callbacks of this process can tell whether it is still the current
        // search.
        val epoch = ++searchEpoch
        try {
            val command = listOf(
                "/usr/bin/avahi-browse",
                "-r",
                "-p",
                "-k",
                "-d",
                "local",
                "_bitcaller._udp",
            )
            val process = launch(command)
            search = process
            readProcess(process, { line ->
                if (searchEpoch == epoch && search === process) {
                    accept(line)
                }
            }) {
                if (searchEpoch == epoch && search === process) {
                    // An unexpected exit keeps the candidates and peers found so far but reports
                    // failure.
                    stopSearch(false)
                    failed = true
                    publish()
                }
            }
            // After scanMillis the scan ends without clearing results, so found peers stay on
            // screen.
            timeout = worker.schedule({
                if (searchEpoch == epoch) {
                    stopSearch(false)
                    publish()
                }
            }, scanMillis, TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
            // A launch failure leaves search null and reports failure until the next browse or
            // network change.
            failed = true
        }
    }

    private fun accept(line: String) {
        val record = DesktopAvahiRecord.parse(line) ?: return
        // Records seen on interfaces other than the LAN's are ignored.
        if (!record.onInterface(lan?.substringBefore(':'))) return
        if (record.removed) {
            candidates.remove(record.service)
            peers.remove(record.service)
        } else {
            val group = ColleagueProtocol.group(config.server, config.login) ?: return
            try {
                val peer = ColleagueProtocol.parseTxt(group, record.txt, installation)
                // A record that no longer yields a peer for this group evicts
                // the candidate.
                if (peer == null) {
                    candidates.remove(record.service)
                    peers.remove(record.service)
                } else if (candidates.containsKey(record.service) || candidates.size < 200) {
                    val previous = candidates[record.service]
                    // A record is continuous when its address, its TXT keys and every TXT value
                    // are unchanged; equal key sets make the lookup non-null.
                    val continuous = previous != null && previous.record.address == record.address &&
                        previous.record.txt.keys == record.txt.keys &&
                        record.txt.all { (key, value) -> previous.record.txt[key]!! contentEquals value }
                    // A changed record hides the peer until a probe confirms it again.
                    if (!continuous) peers.remove(record.service)
                    candidates[record.service] = Candidate(
                        record,
                        peer,
                        // Keep an existing lease only for an unchanged record;
                        // only the liveness probe grants a new lease.
                        aliveAt = previous?.aliveAt.takeIf { continuous },
                    )
                }
            } finally {
                group.key.fill(0)
            }
        }
        publish()
    }

    // clear is false when a search ends by itself, by exit or timeout, so results stay listed; any
    // account, network or screen change clears them.
    private fun stopSearch(clear: Boolean = true) {
        searchEpoch += 1L
        timeout?.cancel(false)
        timeout = null
        search?.let(::terminate)
        search = null
        if (clear) {
            peers.clear()
            candidates.clear()
            // Restart lease continuity across an account, network, or screen
            // generation boundary. A stale turn must not probe or publish
            // against the new generation after its manager was cleared.
            leaseEpoch += 1L
            nextProbe = 0L
        }
    }

    private fun checkLiveness() {
        // Leases are tracked only while the screen is open and a LAN exists.
        if (!screenOpen || lan == null) return
        val now = clock()
        for ((service, candidate) in candidates) {
            val seen = candidate.aliveAt
            // Hide expired leases before probing, so a slow probe cannot keep
            // them on screen. The probe runs off this loop.
            if (seen == null || now - seen >= leaseMillis) peers.remove(service)
        }
        publish()
        // At most one probe runs at a time, and probes start at least PROBE_MILLIS apart.
        if (probing || candidates.isEmpty() || now < nextProbe) return
        probing = true
        nextProbe = now + PROBE_MILLIS
        val epoch = leaseEpoch
        val snapshot = candidates.values.map { it.record }
        probeWorker.execute {
            // A probe that throws counts as finding no live services.
            val alive = runCatching { probe(snapshot) }.getOrDefault(emptySet())
            submit {
                // Cleared before the staleness check so that a discarded result still lets the
                // next probe start.
                probing = false
                if (leaseEpoch != epoch || !screenOpen) return@submit
                val observed = clock()
                alive.forEach { service ->
                    val candidate = candidates[service]
                    // Only grant a lease to the exact record that started this
                    // probe. If the service was removed or replaced during the
                    // blocking probe, the stale result must not resurrect it.
                    if (candidate != null && snapshot.any { it === candidate.record }) {
                        candidate.aliveAt = observed
                        peers[service] = candidate.peer
                    }
                }
                publish()
            }
        }
    }

    private fun publish() {
        val items = peers.entries()
        // Runtime-only flag for the current search generation; it is never
        // persisted.
        if (items.isNotEmpty()) {
            lastScanFound = true
        }
        // Exceptions from the callback are swallowed so that they cannot break the worker's task.
        runCatching {
            changed(
            DesktopDiscoveryState(
                peers = items,
                searching = search != null,
                available = lan != null,
                failed = failed || failedAdvertisements.isNotEmpty(),
                accountId = browseAccount,
                advertisingLimited = browseAccount in ColleagueAdvertisements.overLimit(configs),
                lastScanFound = lastScanFound,
            ),
        )
        }
    }

    // Reads a child's standard output one character at a time on its own daemon thread and hands
    // each complete line to the worker. ended is queued once, when the stream ends, fails or close
    // stops the loop.
    private fun readProcess(
        process: Process,
        line: (String) -> Unit,
        ended: () -> Unit,
    ) {
        Thread(
            {
                try {
                    process.inputStream.bufferedReader().use { reader ->
                        val buffer = StringBuilder()
                        var overflow = false
                        while (!closed.get()) {
                            val ch = reader.read()
                            if (ch < 0) break
                            if (ch == '\n'.code) {
                                // The increment reserves a slot; past 256 the reservation is
                                // undone below and the line is dropped. An overlong line never
                                // reserved a slot.
                                if (!overflow && queuedLines.incrementAndGet() <= 256) {
                                    val value = buffer.toString()
                                    submit {
                                        try {
                                            line(value)
                                        } finally {
                                            queuedLines.decrementAndGet()
                                        }
                                    }
                                } else if (!overflow) {
                                    queuedLines.decrementAndGet()
                                }
                                buffer.setLength(0)
                                // Each new line starts with a fresh overflow state.
                                overflow = false
                                continue
                            }
                            // Lines longer than 4096 characters are dropped.
                            if (buffer.length < 4096) {
                                buffer.append(ch.toChar())
                                continue
                            }
                            // Once the buffer is full, the rest of the line is skipped and the
                            // whole line is dropped at its newline.
                            overflow = true
                        }
                    }
                } catch (_: Exception) {
                    // An unexpectedly closed local mDNS pipe during shutdown
                    // is not a product failure.
                } finally {
                    // ended runs on the worker; after close it is dropped by submit.
                    submit(ended)
                }
            },
            "bitcaller-mdns-output",
        ).apply { isDaemon = true; start() }
    }

    private fun terminate(process: Process) {
        // Each wait lasts up to 300 ms, so terminating one process can hold the worker for about
        // 600 ms.
        process.destroy()
        if (!process.waitFor(300L, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            process.waitFor(300L, TimeUnit.MILLISECONDS)
        }
        // Close all three pipes so that a reader blocked on a pipe still held
        // by an orphaned child wakes up.
        runCatching { process.inputStream.close() }
        runCatching { process.errorStream.close() }
        runCatching { process.outputStream.close() }
    }

    @Throws(InterruptedException::class)
    override fun close() {
        // Only the first call closes.
        if (!closed.compareAndSet(false, true)) return
        // Queued directly rather than through submit, which would drop it now that closed is set;
        // it runs after actions already queued.
        worker.execute {
            screenOpen = false
            stopSearch()
            advertisements.values.toList().forEach(::terminate)
            advertisements.clear()
            configs = emptyList()
        }
        probeWorker.shutdownNow()
        worker.shutdown()
        // Waiting is skipped when close runs on the worker itself, which would otherwise wait for
        // its own task.
        if (Thread.currentThread() !== workerThread) worker.awaitTermination(5L, TimeUnit.SECONDS)
    }

    // aliveAt is the clock time of the last probe that found this exact record live, or null until
    // a probe does.
    private data class Candidate(
        val record: DesktopAvahiRecord,
        val peer: ColleagueProtocol.Peer,
        var aliveAt: Long? = null,
    )

    private companion object {
        const val PROBE_MILLIS = 5_000L
        /**
         * Read from the classpath once, on the first announcement.
         */
        val advertisementScript: String by lazy {
            DesktopDiscovery::class.java.getResourceAsStream(
                "/integration/avahi-publish-interface.py",
            )!!.bufferedReader().use { it.readText() }
        }
    }
}

/*
 * Coordinates an executor that performs platform effects with a port bound per connection and core
 * generation. The call order is bind, which sends the inventory and replays buffered facts, then
 * acceptSnapshot, which sets the pending effects and readiness, then startPending. Outcomes flow
 * from complete or tick through record into emit, which buffers each fact and drops it only once
 * the port accepts it. Platform callbacks go to a matching connected port; otherwise the executor
 * refuses or disconnects them locally. Any failed delivery runs transportFailed, which clears
 * readiness and the binding's connected flag.
 */
package pl.aldemex.sip.transfer

/**
 * Delivers platform effects and their result facts to the bound port, buffers facts while no port
 * is connected, and applies the local timeout policy to started effects.
 */
class TransferPlatformBoundary(
    private val executor: TransferPlatformExecutor,
    private val nowMillis: () -> Long,
    private val onContractError: () -> Unit = {},
) {
    // connected only goes from true to false. Each bind creates a new Binding, so identity checks
    // (===) tell a stale binding from the current one.
    private class Binding(val connectionId: Long, val coreGeneration: String, val port: TransferPlatformPort) {
        var connected: Boolean = true
    }

    // startedAt is set only when the effect is handed to the executor. latest holds the last
    // recorded fact. reconciliationOnly marks an effect answered from callback state and not
    // executed.
    private class Entry(val effect: PlatformEffect, val originConnectionId: Long) {
        var startedAt: Long? = null
        var latest: PlatformFact? = null
        var reconciliationOnly: Boolean = false
    }

    // resolved is set either by local resolution or by an OK completion of the matching effect.
    // accepted stays null when the outcome is UNKNOWN.
    private class CallbackEntry(val callback: PlatformCallback) {
        var localFact: PlatformCallbackFact? = null
        var resolved: Boolean = false
        var accepted: Boolean? = null
    }

    // Ids are scoped by core generation, so the same opId in two generations maps to separate
    // entries.
    private data class Key(val coreGeneration: String, val id: Long)

    private var binding: Binding? = null
    private var ready = false
    // Holds the keys of the last accepted snapshot. It is replaced whole and cleared on every
    // bind.
    private var pending = emptySet<Key>()
    private val entries = LinkedHashMap<Key, Entry>()
    private val callbacks = LinkedHashMap<Key, CallbackEntry>()
    // The key includes resultSequence, so a TIMEOUT (sequence 1) and a later late OK (sequence 2)
    // for one effect stay queued separately until delivered.
    private val bufferedFacts = LinkedHashMap<Pair<Key, Long>, PlatformFact>()
    // Keeps only the newest fact per callback.
    private val bufferedCallbacks = LinkedHashMap<Key, PlatformCallbackFact>()
    // A nested startPending call, for example from a synchronous executor completion, only sets
    // startRequested, and the outer loop then runs another round.
    private var starting = false
    private var startRequested = false

    fun bind(connectionId: Long, coreGeneration: String, port: TransferPlatformPort) {
        require(connectionId > 0L && coreGeneration.isNotBlank())
        val oldGeneration = binding?.coreGeneration
        val next = Binding(connectionId, coreGeneration, port)
        binding = next
        ready = false
        pending = emptySet()
        // On a generation change, older effects that never started and have no result are closed
        // as NOT_STARTED_STALE, and older callbacks are resolved locally. Both are buffered, not
        // sent, because the flush below replays them.
        if (oldGeneration != null && oldGeneration != coreGeneration) {
            entries.values.filter { it.effect.coreGeneration != coreGeneration && it.startedAt == null && it.latest == null }
                .forEach { record(it, PlatformOutcome.NOT_STARTED_STALE, final = true, late = false, send = false) }
            callbacks.values.filter { it.callback.coreGeneration != coreGeneration }.forEach {
                resolveLocally(it, send = false)
            }
        }
        // Re-buffer every recorded fact so the new binding receives it.
        entries.values.forEach { entry -> entry.latest?.let { buffer(it) } }
        callbacks.values.forEach { entry -> entry.localFact?.let { buffer(it) } }
        // If the inventory throws, the new binding is failed at once, so callbacks of its
        // generation get resolved locally.
        val inventory = try {
            PlatformInventory(executor.inventory())
        } catch (e: Exception) {
            transportFailed(next)
            return
        }
        // Inventory goes first and then every buffered fact as RECONCILIATION. ready stays false
        // until acceptSnapshot.
        if (!deliver(next) { port.onInventory(inventory) }) return
        flush(next, reconciliation = true)
    }

    fun pause(connectionId: Long) {
        // Only stops new starts. Facts are still emitted to the connected port.
        if (binding?.connectionId == connectionId) ready = false
    }

    fun disconnect(connectionId: Long) {
        val current = binding ?: return
        if (current.connectionId != connectionId) return
        transportFailed(current)
    }

    // Validation is all or nothing. Any invalid payload, foreign generation, duplicate opId,
    // changed effect under a stored key or callback leg mismatch rejects the whole snapshot,
    // stores nothing and clears ready.
    fun acceptSnapshot(connectionId: Long, coreGeneration: String, effects: List<PlatformEffect>): Boolean {
        val current = binding ?: return false
        if (current.connectionId != connectionId || current.coreGeneration != coreGeneration || !current.connected) {
            return false
        }
        val ids = LinkedHashSet<Key>()
        for (effect in effects) {
            val key = Key(effect.coreGeneration, effect.opId)
            val conflictsWithStoredLeg = callbackLegConflicts(effect)
            if (!effect.hasValidPayload() || effect.coreGeneration != coreGeneration || !ids.add(key) ||
                (entries[key]?.effect?.let { it != effect } == true) || conflictsWithStoredLeg
            ) {
                ready = false
                onContractError()
                return false
            }
        }
        // getOrPut keeps an existing entry, so a resubmitted effect keeps its startedAt, latest
        // and first originConnectionId.
        effects.forEach { entries.getOrPut(Key(coreGeneration, it.opId)) { Entry(it, connectionId) } }
        pending = ids.toSet()
        ready = true
        // Effects of this generation that were dropped from the new snapshot and never started are
        // closed as NOT_STARTED_STALE.
        entries.values.filter { it.effect.coreGeneration == coreGeneration && Key(coreGeneration, it.effect.opId) !in pending && it.startedAt == null && it.latest == null }
            .forEach { record(it, PlatformOutcome.NOT_STARTED_STALE, final = true, late = false, send = false) }
        // Resubmitted effects that already have a result get their latest fact queued again for
        // the next flush.
        effects.forEach { effect -> entries[Key(coreGeneration, effect.opId)]?.latest?.let { buffer(it) } }
        return true
    }

    fun startPending() {
        startRequested = true
        if (starting) return
        starting = true
        try {
            while (startRequested) {
                startRequested = false
                // With no binding the loop still ends, because startRequested was just cleared.
                val current = binding ?: continue
                // Buffered facts are flushed first. A failed delivery abandons this round.
                if (!flush(current, reconciliation = false)) continue
                // Iterates a copy because a nested acceptSnapshot may replace pending. The check
                // below skips keys that have since been dropped.
                for (key in pending.toList()) {
                    // A rebind, disconnect, pause or contract error during an earlier start stops
                    // further launches.
                    if (binding != current || !current.connected || !ready) break
                    if (key !in pending) continue
                    val entry = entries.getValue(key)
                    if (entry.startedAt != null || entry.latest != null) continue
                    if (callbackLegConflicts(entry.effect)) { ready = false; onContractError(); break }
                    val callback = callbackFor(entry.effect)
                    if (callback?.resolved == true) {
                        // The callback is already resolved; report its known result instead of executing.
                        entry.reconciliationOnly = true
                        // For example, accepted=false with callbackAccepted=false gives OK,
                        // accepted=true with callbackAccepted=false gives REFUSED, and
                        // accepted=null gives UNKNOWN.
                        val outcome = callback.accepted?.let {
                            if (it == entry.effect.callbackAccepted) PlatformOutcome.OK else PlatformOutcome.REFUSED
                        } ?: PlatformOutcome.UNKNOWN
                        record(entry, outcome, final = true, late = false)
                        continue
                    }
                    val now = nowMillis()
                    // startedAt is set before execute, so a synchronous completion sees a started
                    // entry and the timeout counts from here.
                    require(now >= 0L); entry.startedAt = now
                    try {
                        executor.execute(entry.effect) { outcome -> complete(entry, outcome) }
                    } catch (e: Exception) {
                        // If the executor already completed before throwing, complete ignores this
                        // because latest is final.
                        complete(entry, PlatformOutcome.UNKNOWN)
                    }
                }
            }
        } finally {
            starting = false
        }
    }

    // Example: started at 1000 with a budget of 500, a tick at 1500 records a non-final TIMEOUT
    // with sequence 1. latest is then set, so it never fires twice. A clock reading below
    // startedAt is skipped.
    fun tick() {
        val now = nowMillis()
        require(now >= 0L)
        for (entry in entries.values.toList()) {
            val started = entry.startedAt
            if (started != null && entry.latest == null && now >= started &&
                now - started >= entry.effect.budgetMillis
            ) record(entry, PlatformOutcome.TIMEOUT, final = false, late = false)
        }
    }

    fun onCallback(callback: PlatformCallback) {
        // Invalid ids are a contract error. A repeat with the same key but different content is
        // also a contract error.
        if (callback.callbackId <= 0L || callback.legId <= 0L || callback.coreGeneration.isBlank()) {
            ready = false; onContractError(); return
        }
        val key = Key(callback.coreGeneration, callback.callbackId)
        callbacks[key]?.let {
            if (it.callback != callback) { ready = false; onContractError() } else {
                val localFact = it.localFact
                // An identical repeat resends the local fact, or is resolved locally when no
                // matching port is connected.
                if (localFact != null) emit(localFact) else if (!hasPort(callback.coreGeneration)) resolveLocally(it)
            }
            return
        }
        val entry = CallbackEntry(callback); callbacks[key] = entry
        val current = binding
        // The port gets the callback only when a connected binding of the same generation accepts
        // it. Otherwise, including on delivery failure, it is resolved locally.
        if (current?.connected == true && current.coreGeneration == callback.coreGeneration &&
            deliver(current) { current.port.onCallback(callback) }
        ) return
        resolveLocally(entry)
    }

    private fun hasPort(coreGeneration: String): Boolean {
        val current = binding ?: return false
        return current.connected && current.coreGeneration == coreGeneration
    }

    // Idempotent through resolved. DISCONNECT keeps the executor's OK or REFUSED and maps anything
    // else to UNKNOWN. Other kinds are refused. An exception gives UNKNOWN.
    private fun resolveLocally(entry: CallbackEntry, send: Boolean = true) {
        if (entry.resolved) return
        entry.resolved = true
        val callback = entry.callback
        val outcome = try {
            if (callback.kind == PlatformCallbackKind.DISCONNECT) {
                executor.disconnectLocal(callback).let {
                    if (it == PlatformOutcome.OK || it == PlatformOutcome.REFUSED) it else PlatformOutcome.UNKNOWN
                }
            } else { executor.refuseCallback(callback); PlatformOutcome.REFUSED }
        } catch (e: Exception) { PlatformOutcome.UNKNOWN }
        entry.accepted = when (outcome) { PlatformOutcome.OK -> true; PlatformOutcome.REFUSED -> false; else -> null }
        entry.localFact = PlatformCallbackFact(callback, outcome)
        if (send) emit(entry.localFact!!) else buffer(entry.localFact!!)
    }

    private fun callbackFor(effect: PlatformEffect): CallbackEntry? =
        if (effect.kind == PlatformEffectKind.COMPLETE_PLATFORM_CALLBACK) {
            effect.callbackId?.let { callbacks[Key(effect.coreGeneration, it)] }
        } else null

    private fun callbackLegConflicts(effect: PlatformEffect): Boolean {
        val callback = callbackFor(effect) ?: return false
        // A conflict exists only when the effect completes a known callback through a different
        // leg.
        return callback.callback.legId != effect.legId
    }

    private fun markCallbackComplete(effect: PlatformEffect) {
        val callback = callbackFor(effect) ?: return
        // The first resolution wins. A locally resolved callback is not overwritten.
        if (!callback.resolved && callback.callback.legId == effect.legId) {
            callback.resolved = true
            callback.accepted = effect.callbackAccepted
        }
    }

    private fun complete(entry: Entry, outcome: PlatformOutcome) {
        // Only OK, REFUSED or UNKNOWN may finish an effect. Once a final fact exists, later
        // completions are dropped.
        require(outcome == PlatformOutcome.OK || outcome == PlatformOutcome.REFUSED || outcome == PlatformOutcome.UNKNOWN)
        if (entry.latest?.final == true) return
        if (outcome == PlatformOutcome.OK) markCallbackComplete(entry.effect)
        // An outcome that arrives after a timeout is reported as late.
        record(entry, outcome, final = true, late = entry.latest?.outcome == PlatformOutcome.TIMEOUT)
    }

    private fun record(entry: Entry, outcome: PlatformOutcome, final: Boolean, late: Boolean, send: Boolean = true) {
        // The sequence grows from the entry's latest fact, so it is 1 for the first fact and 2
        // after a TIMEOUT.
        val fact = PlatformFact(
            entry.effect.coreGeneration,
            entry.effect.opId,
            entry.originConnectionId,
            (entry.latest?.resultSequence ?: 0L) + 1L,
            outcome,
            final,
            late,
        )
        entry.latest = fact
        if (send) emit(fact) else buffer(fact)
    }

    private fun buffer(fact: PlatformFact) {
        bufferedFacts[Key(fact.coreGeneration, fact.opId) to fact.resultSequence] = fact
    }

    private fun buffer(fact: PlatformCallbackFact) {
        bufferedCallbacks[Key(fact.callback.coreGeneration, fact.callback.callbackId)] = fact
    }

    private fun emit(fact: PlatformFact) {
        // Buffering first means a failed or absent port leaves the fact queued for the next flush.
        buffer(fact)
        val current = binding ?: return
        if (!current.connected) return
        if (deliver(current) { current.port.onFact(fact, delivery(current, fact)) }) bufferedFacts.remove(Key(fact.coreGeneration, fact.opId) to fact.resultSequence)
    }

    private fun emit(fact: PlatformCallbackFact) {
        buffer(fact)
        val current = binding ?: return
        if (!current.connected) return
        // Callback facts are always delivered as RECONCILIATION.
        if (deliver(current) { current.port.onCallbackFact(fact, PlatformDelivery.RECONCILIATION) }) bufferedCallbacks.remove(Key(fact.callback.coreGeneration, fact.callback.callbackId))
    }

    private fun delivery(current: Binding, fact: PlatformFact): PlatformDelivery {
        // LIVE applies only when the fact came from this connection and generation and was not
        // answered from callback state.
        val sameGeneration = current.connectionId == fact.originConnectionId && current.coreGeneration == fact.coreGeneration
        return if (sameGeneration && entries[Key(fact.coreGeneration, fact.opId)]?.reconciliationOnly != true) PlatformDelivery.LIVE else PlatformDelivery.RECONCILIATION
    }

    private fun flush(current: Binding, reconciliation: Boolean): Boolean {
        // Stops at the first failure and leaves the rest buffered. The result also checks that the
        // binding survived, since a port call may rebind or disconnect.
        for ((key, fact) in bufferedFacts.toList()) {
            if (!deliver(current) { current.port.onFact(fact, if (reconciliation) PlatformDelivery.RECONCILIATION else delivery(current, fact)) }) return false
            bufferedFacts.remove(key)
        }
        for ((key, fact) in bufferedCallbacks.toList()) {
            if (!deliver(current) { current.port.onCallbackFact(fact, PlatformDelivery.RECONCILIATION) }) return false
            bufferedCallbacks.remove(key)
        }
        return binding === current && current.connected
    }

    private fun deliver(current: Binding, send: () -> Boolean): Boolean {
        if (binding !== current || !current.connected) return false
        // Both a false return and an exception count as a transport failure. Success also requires
        // that the binding was not replaced during the send.
        val delivered = try { send() } catch (e: Exception) { false }
        if (!delivered) transportFailed(current)
        return delivered && binding === current && current.connected
    }

    private fun transportFailed(current: Binding) {
        current.connected = false
        if (binding === current) ready = false
        // If a new connected binding of the same generation has replaced this one, its callbacks
        // are left for that port. Otherwise they are resolved locally.
        if (!hasPort(current.coreGeneration)) {
            callbacks.values.filter { it.callback.coreGeneration == current.coreGeneration }
                .forEach { resolveLocally(it) }
        }
    }
}

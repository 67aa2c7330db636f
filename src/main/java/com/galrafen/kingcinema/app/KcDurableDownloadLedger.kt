/*
 * Keeps one JSON object, stored as a single string in private SharedPreferences, that maps each
 * download id to a job record holding its state, owner, lease expiry, tokens, progress and a
 * revision counter. Every public method takes the shared lock, decodes the whole ledger, changes
 * one or more jobs and commits the whole string back, so each call is one read-modify-write within
 * the process. Ownership is a time-limited lease: register or claimNextNative give a job to a
 * "flutter" or "native" owner, heartbeats and progress calls extend it, and terminal calls clear
 * owner, lease and tokens. Flutter completion takes two steps: beginFlutterTerminal issues a token
 * that finishFlutterTerminal or abortFlutterTerminal must present, while native calls must present
 * the claimToken from claimNextNative.
 */
package com.galrafen.kingcinema.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Persists ownership and progress of durable downloads. */
class KcDurableDownloadLedger(context: Context) {
  /**
   * The application context is used so that holding this object does not keep the caller's Context
   * alive.
   */
  private val preferences = context.applicationContext
    .getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

  /**
   * Creates or replaces the job for the item's id under the given generation. A completed record
   * with the same generation, or any record whose owner still holds an unexpired lease, is left
   * untouched whatever its generation; otherwise the old record is overwritten in full, which
   * restarts it.
   */
  fun register(
    generation: String,
    partPath: String,
    itemMap: Map<*, *>,
  ): Map<String, Any?> = synchronized(lock) {
    val nowMilliseconds = System.currentTimeMillis()
    val ledger = readLocked()
    val itemSnapshot = jsonObject(itemMap)
    val id = itemSnapshot.optString("id")
    // Validation runs before any write, so a rejected call leaves the stored ledger unchanged.
    if (id.isBlank() || generation.isBlank() || partPath.isBlank()) {
      return@synchronized mapOf("accepted" to false, "error" to "invalid_arguments")
    }
    val current = ledger.optJSONObject(id)
    // A completed record with a different generation falls through and is replaced, so a new
    // generation can download the same id again.
    if (
      current != null &&
      current.optString("generation") == generation &&
      current.optString("state") == "completed"
    ) {
      return@synchronized mapOf("accepted" to false, "terminal" to true)
    }
    // A lease whose expiry has passed counts as no owner, so a stalled owner cannot block
    // re-registration.
    if (
      current != null &&
      listOf("flutter", "native").contains(current.optString("owner")) &&
      current.optLong("ownerLeaseUntil") > nowMilliseconds
    ) {
      return@synchronized snapshotMap(current) + ("accepted" to false) + ("durableOwned" to true)
    }
    // This id is left out of the count so that the record being replaced does not take a slot.
    // Example: two other jobs hold live leases, 2 < 3, so the job starts under Flutter with a 25 s
    // lease; with three live leases it is stored as queued, with owner none and lease 0, for
    // claimNextNative.
    val shouldRunInFlutter = liveOwnerCountLocked(ledger, nowMilliseconds, id) < maxGlobalTransfers
    val job = JSONObject().apply {
      put("version", 1)
      put("id", id)
      put("generation", generation)
      put("partPath", partPath)
      put("filePath", itemSnapshot.optString("filePath"))
      put("directUrl", itemSnapshot.optString("directUrl"))
      // Missing headers become an empty object, so readers always find an object under this key.
      put("headers", itemSnapshot.optJSONObject("headers") ?: JSONObject())
      put("item", itemSnapshot)
      // Progress is seeded from the item snapshot; optLong yields 0 when the key is absent.
      put("downloadedBytes", itemSnapshot.optLong("downloadedBytes"))
      put("totalBytes", itemSnapshot.optLong("totalBytes"))
      put("partialSourceUrl", itemSnapshot.optString("partialSourceUrl"))
      put("entityTag", itemSnapshot.optString("entityTag"))
      put("lastModified", itemSnapshot.optString("lastModified"))
      put("state", if (shouldRunInFlutter) "flutter_running" else "queued")
      put("owner", if (shouldRunInFlutter) "flutter" else "none")
      put(
        "ownerLeaseUntil",
        if (shouldRunInFlutter) nowMilliseconds + flutterLeaseMs else 0L,
      )
      put("claimToken", "")
      put("terminalToken", "")
      // The revision continues from the replaced record, so observers comparing revisions see a
      // change; a new id starts at 0 + 1 = 1.
      put("revision", (current?.optLong("revision") ?: 0L) + 1L)
      // Keeping the first enqueue time preserves the job's place in the oldest-first order used by
      // claiming and snapshots.
      put("enqueuedAt", current?.optLong("enqueuedAt") ?: nowMilliseconds)
      put("updatedAt", nowMilliseconds)
      put("error", "")
      put("isHls", itemSnapshot.optBoolean("isHls", false))
    }
    ledger.put(id, job)
    writeLocked(ledger)
    // Here accepted and queued are always opposites.
    snapshotMap(job) + mapOf("accepted" to shouldRunInFlutter, "queued" to !shouldRunInFlutter)
  }

  /**
   * Extends a Flutter lease. It only succeeds while the generation matches, the owner is flutter
   * with an unexpired lease and the state is flutter_running or flutter_terminal. An expired lease
   * cannot be revived here, and a rejected call writes nothing.
   */
  fun heartbeat(arguments: Map<*, *>): Boolean = synchronized(lock) {
    val id = arguments["id"]?.toString().orEmpty()
    val generation = arguments["generation"]?.toString().orEmpty()
    val ledger = readLocked()
    val job = ledger.optJSONObject(id) ?: return@synchronized false
    val nowMilliseconds = System.currentTimeMillis()
    if (
      job.optString("generation") != generation ||
      job.optString("state") == "completed" ||
      job.optString("owner") != "flutter" ||
      job.optLong("ownerLeaseUntil") <= nowMilliseconds ||
      listOf("flutter_running", "flutter_terminal").contains(job.optString("state")) == false
    ) {
      return@synchronized false
    }
    job.put("owner", "flutter")
    // While finishing, the lease is renewed for 120 s instead of 25 s, so the terminal step keeps
    // its longer window.
    job.put(
      "ownerLeaseUntil",
      nowMilliseconds + if (job.optString("state") == "flutter_terminal") {
        terminalLeaseMs
      } else {
        flutterLeaseMs
      },
    )
    // A heartbeat during finishing keeps the terminal state and its token, while one during
    // running clears any leftover terminal token.
    if (job.optString("state") != "flutter_terminal") {
      job.put("state", "flutter_running")
      job.put("terminalToken", "")
    }
    job.put("claimToken", "")
    // copyProgress only raises downloadedBytes, so an out-of-order heartbeat cannot move progress
    // backwards.
    copyProgress(arguments, job)
    (arguments["item"] as? Map<*, *>)?.let { updateItemSnapshot(job, jsonObject(it)) }
    job.put("revision", job.optLong("revision") + 1L)
    job.put("updatedAt", nowMilliseconds)
    ledger.put(id, job)
    writeLocked(ledger)
    true
  }

  /**
   * Moves a running Flutter job into flutter_terminal and issues a new random token that finish or
   * abort must present. When it is refused, the current snapshot comes back with accepted false,
   * so the caller can see the real state.
   */
  fun beginFlutterTerminal(arguments: Map<*, *>): Map<String, Any?> = synchronized(lock) {
    val id = arguments["id"]?.toString().orEmpty()
    val generation = arguments["generation"]?.toString().orEmpty()
    val ledger = readLocked()
    val job = ledger.optJSONObject(id) ?: return@synchronized mapOf("accepted" to false)
    val nowMilliseconds = System.currentTimeMillis()
    if (
      job.optString("generation") != generation ||
      job.optString("owner") != "flutter" ||
      job.optString("state") != "flutter_running" ||
      job.optLong("ownerLeaseUntil") <= nowMilliseconds
    ) {
      return@synchronized snapshotMap(job) + ("accepted" to false)
    }
    val token = UUID.randomUUID().toString()
    job.put("state", "flutter_terminal")
    job.put("terminalToken", token)
    // Example: begun at time t, the finish call must arrive before t + 120000 ms unless heartbeats
    // extend the lease.
    job.put("ownerLeaseUntil", nowMilliseconds + terminalLeaseMs)
    copyProgress(arguments, job)
    (arguments["item"] as? Map<*, *>)?.let { updateItemSnapshot(job, jsonObject(it)) }
    job.put("revision", job.optLong("revision") + 1L)
    job.put("updatedAt", nowMilliseconds)
    ledger.put(id, job)
    writeLocked(ledger)
    snapshotMap(job) + mapOf("accepted" to true, "terminalToken" to token)
  }

  /**
   * A blank token is always rejected, even when the stored token is blank, so only a caller
   * holding a token from beginFlutterTerminal can complete the job. After completion, register
   * refuses the same generation and transition accepts only completed or removed.
   */
  fun finishFlutterTerminal(arguments: Map<*, *>): Boolean = synchronized(lock) {
    val id = arguments["id"]?.toString().orEmpty()
    val generation = arguments["generation"]?.toString().orEmpty()
    val token = arguments["terminalToken"]?.toString().orEmpty()
    val ledger = readLocked()
    val job = ledger.optJSONObject(id) ?: return@synchronized false
    val nowMilliseconds = System.currentTimeMillis()
    if (
      job.optString("generation") != generation ||
      job.optString("owner") != "flutter" ||
      job.optString("state") != "flutter_terminal" ||
      job.optLong("ownerLeaseUntil") <= nowMilliseconds ||
      token.isBlank() ||
      job.optString("terminalToken") != token
    ) {
      return@synchronized false
    }
    // Progress and the item are copied before the state changes, so the final counts go into the
    // same commit as completion.
    copyProgress(arguments, job)
    (arguments["item"] as? Map<*, *>)?.let { updateItemSnapshot(job, jsonObject(it)) }
    job.put("state", "completed")
    job.put("owner", "none")
    job.put("ownerLeaseUntil", 0L)
    job.put("claimToken", "")
    job.put("terminalToken", "")
    job.put("error", "")
    job.put("revision", job.optLong("revision") + 1L)
    job.put("updatedAt", nowMilliseconds)
    ledger.put(id, job)
    writeLocked(ledger)
    true
  }

  /**
   * Uses the same guard as finish but returns the job to retry with no owner, so claimNextNative
   * can pick it up. enqueuedAt and error are left as they were, so the job keeps its queue
   * position.
   */
  fun abortFlutterTerminal(arguments: Map<*, *>): Boolean = synchronized(lock) {
    val id = arguments["id"]?.toString().orEmpty()
    val generation = arguments["generation"]?.toString().orEmpty()
    val token = arguments["terminalToken"]?.toString().orEmpty()
    val ledger = readLocked()
    val job = ledger.optJSONObject(id) ?: return@synchronized false
    val nowMilliseconds = System.currentTimeMillis()
    if (
        job.optString("generation") != generation ||
        job.optString("owner") != "flutter" ||
        job.optString("state") != "flutter_terminal" ||
        job.optLong("ownerLeaseUntil") <= nowMilliseconds ||
        token.isBlank() ||
        job.optString("terminalToken") != token
    ) return@synchronized false
    job.put("state", "retry")
    job.put("owner", "none")
    job.put("ownerLeaseUntil", 0L)
    job.put("claimToken", "")
    job.put("terminalToken", "")
    job.put("revision", job.optLong("revision") + 1L)
    job.put("updatedAt", nowMilliseconds)
    ledger.put(id, job)
    writeLocked(ledger)
    true
  }

  /** Claims up to [limit] active jobs without a live owner for native transfer, oldest first. */
  fun claimNextNative(limit: Int): List<JSONObject> = synchronized(lock) {
    val nowMilliseconds = System.currentTimeMillis()
    val ledger = readLocked()
    // Capacity is min(limit, 3) minus the leases still live, floored at zero. Example: limit 5
    // with one live lease gives min(5, 3) - 1 = 2 claims, while a negative limit gives 0.
    val capacity = maxOf(
      0,
      minOf(limit.coerceAtLeast(0), maxGlobalTransfers) - liveOwnerCountLocked(ledger, nowMilliseconds),
    )
    if (capacity == 0) return@synchronized emptyList()
    val candidates = mutableListOf<JSONObject>()
    val identities = ledger.keys()
    while (identities.hasNext()) {
      val job = ledger.optJSONObject(identities.next()) ?: continue
      val state = job.optString("state")
      // Running and finishing states are listed too, so a Flutter or native job whose lease has
      // expired can be taken over by a new native claim.
      if (
        listOf("flutter_running", "flutter_terminal", "queued", "retry", "native_running")
          .contains(state) == false
      ) {
        continue
      }
      val ownerLive = (job.optString("owner") == "flutter" &&
          job.optLong("ownerLeaseUntil") > nowMilliseconds) ||
        (job.optString("owner") == "native" &&
          job.optLong("ownerLeaseUntil") > nowMilliseconds)
      if (!ownerLive) candidates += job
    }
    // sortBy is stable, so jobs with equal enqueue times keep the ledger's key order.
    candidates.sortBy { it.optLong("enqueuedAt") }
    val claimed = candidates.take(capacity).map { job ->
      val token = UUID.randomUUID().toString()
      job.put("owner", "native")
      job.put("ownerLeaseUntil", nowMilliseconds + nativeLeaseMs)
      job.put("claimToken", token)
      job.put("terminalToken", "")
      job.put("state", "native_running")
      job.put("revision", job.optLong("revision") + 1L)
      job.put("updatedAt", nowMilliseconds)
      ledger.put(job.optString("id"), job)
      // Each returned copy is rebuilt from the serialized record and carries the new claimToken,
      // which the caller must send back in every later native call.
      JSONObject(job.toString())
    }
    // A write happens only when at least one job was claimed.
    if (claimed.isNotEmpty()) writeLocked(ledger)
    claimed
  }

  fun finishNative(
    id: String,
    generation: String,
    claimToken: String,
    state: String,
    downloadedBytes: Long,
    totalBytes: Long,
    error: String = "",
  ): Boolean = synchronized(lock) {
    // Ends a native claim with the state the caller gives. It requires the exact generation, the
    // claim token, an unexpired lease and native_running; otherwise it returns false and writes
    // nothing.
    val ledger = readLocked()
    val job = ledger.optJSONObject(id) ?: return@synchronized false
    if (!nativeClaimMatches(job, generation, claimToken)) return@synchronized false
    if (job.optString("state") == "completed" && state != "completed") return@synchronized false
    job.put("state", state)
    // downloadedBytes never decreases; a smaller report keeps the stored value.
    job.put("downloadedBytes", maxOf(downloadedBytes, job.optLong("downloadedBytes")))
    // A total of zero or less is treated as unknown and keeps the previous total.
    if (totalBytes > 0L) job.put("totalBytes", totalBytes)
    job.put("error", error)
    // Setting retry moves enqueuedAt to now, which sends the job to the back of the oldest-first
    // order used by claimNextNative.
    if (state == "retry") job.put("enqueuedAt", System.currentTimeMillis())
    job.put("owner", "none")
    job.put("ownerLeaseUntil", 0L)
    job.put("claimToken", "")
    job.put("terminalToken", "")
    job.put("revision", job.optLong("revision") + 1L)
    job.put("updatedAt", System.currentTimeMillis())
    ledger.put(id, job)
    writeLocked(ledger)
    true
  }

  /**
   * Commits a verified native result only if this caller still owns the lease. The filesystem
   * committer runs under the ledger lock and returns the final byte count.
   */
  fun commitNativeTerminal(
    id: String,
    generation: String,
    claimToken: String,
    downloadedBytes: Long,
    totalBytes: Long,
    commitFilesystem: () -> Long?,
  ): Boolean = synchronized(lock) {
    val ledger = readLocked()
    val job = ledger.optJSONObject(id)
    // The committer runs only while the claim still matches, and inside the lock, so no other
    // ledger call can change ownership between the check and the filesystem step.
    val finalBytes = if (
      job != null && nativeClaimMatches(job, generation, claimToken)
    ) {
      commitFilesystem()
    } else {
      null
    }
    // A missing job, a lost claim, or a null or non-positive byte count returns false with no
    // write, even though the committer may already have run.
    if (job == null || finalBytes == null || finalBytes <= 0L) return@synchronized false
    job.put("state", "completed")
    // Example: committer returns 1000, caller reports 900 and the stored value is 950, so 1000 is
    // kept.
    job.put("downloadedBytes", maxOf(finalBytes, downloadedBytes, job.optLong("downloadedBytes")))
    // The total is never below the committed size; a reported total of 0 becomes finalBytes.
    job.put("totalBytes", maxOf(finalBytes, totalBytes))
    job.put("error", "")
    job.put("owner", "none")
    job.put("ownerLeaseUntil", 0L)
    job.put("claimToken", "")
    job.put("terminalToken", "")
    job.put("revision", job.optLong("revision") + 1L)
    job.put("updatedAt", System.currentTimeMillis())
    ledger.put(id, job)
    writeLocked(ledger)
    true
  }

  fun applyNotificationCommand(id: String, command: String): Map<String, Any?>? = synchronized(lock) {
    // Case and surrounding spaces are ignored, so " Pause " becomes pause; any other command
    // returns null before the ledger is read.
    val normalized = command.trim().lowercase()
    if (normalized !in listOf("pause", "resume", "cancel")) return@synchronized null
    val ledger = readLocked()
    // The policy chooses the target from lookup by id, the earliest active job and a state reader;
    // a null result means nothing to act on, and nothing is written.
    val job = KcDownloadNotificationCommandPolicy.selectTarget(
      id,
      { ledger.optJSONObject(it) },
      { primaryActiveJobLocked(ledger) },
      { it.optString("state") },
    ) ?: return@synchronized null
    val nowMilliseconds = System.currentTimeMillis()
    // When Flutter holds a live lease, only the command and its time are recorded for Flutter to
    // act on; otherwise the state changes here and ownership is released.
    val ownedByFlutter = KcDownloadNotificationCommandPolicy.hasLiveFlutterOwner(
      job.optString("state"),
      job.optString("owner"),
      job.optLong("ownerLeaseUntil"),
      nowMilliseconds,
    )
    job.put("command", normalized)
    job.put("commandAt", nowMilliseconds)
    if (!ownedByFlutter) {
      when (normalized) {
        "cancel" -> job.put("state", "cancelled")
        "resume" -> job.put("state", "retry")
        else -> job.put("state", "paused")
      }
      job.put("owner", "none")
      job.put("ownerLeaseUntil", 0L)
      job.put("claimToken", "")
      job.put("terminalToken", "")
    }
    job.put("revision", job.optLong("revision") + 1L)
    job.put("updatedAt", nowMilliseconds)
    // The job's stored id is used because the target may be the primary active job rather than the
    // id that was passed in.
    ledger.put(job.optString("id"), job)
    writeLocked(ledger)
    snapshotMap(job)
  }

  /**
   * Returns false when no command is pending, so repeated clears neither bump the revision nor
   * write.
   */
  fun clearNotificationCommand(id: String): Boolean = synchronized(lock) {
    val ledger = readLocked()
    val job = ledger.optJSONObject(id) ?: return@synchronized false
    if (job.optString("command").isBlank()) return@synchronized false
    job.put("command", "")
    job.put("commandAt", 0L)
    job.put("revision", job.optLong("revision") + 1L)
    ledger.put(id, job)
    writeLocked(ledger)
    true
  }

  /** True while any job is running, finishing, queued or waiting for a retry. */
  fun hasPendingWork(): Boolean = synchronized(lock) {
    val ledger = readLocked()
    ledger.keys().asSequence().any { identity ->
      val state = ledger.optJSONObject(identity)?.optString("state").orEmpty()
      // Paused, cancelled, completed, failed and removed jobs do not count as pending.
      state in listOf("flutter_running", "flutter_terminal", "queued", "retry", "native_running")
    }
  }

  /**
   * Reads the stored string directly and never writes, so a native worker can check its claim
   * often without a full read-modify-write. A string that cannot be parsed decodes as empty, which
   * makes the answer false.
   */
  fun nativeClaimActive(id: String, generation: String, claimToken: String): Boolean = synchronized(lock) {
    val encoded = preferences.getString(ledgerKey, null)
    if (encoded == null) {
      // The cache is dropped when nothing is stored, so a later string cannot be matched against
      // an old decode.
      nativeClaimSnapshot = null
      return@synchronized false
    }
    // Reuses the decoded ledger while the stored string instance is unchanged.
    val snapshot = nativeClaimSnapshot?.takeIf { it.first === encoded }?.second
      ?: decodeLedger(encoded, strict = false).also { nativeClaimSnapshot = encoded to it }
    nativeClaimMatches(snapshot.optJSONObject(id) ?: return@synchronized false, generation, claimToken)
  }

  /**
   * Every accepted update renews the native lease to 90 s from now, so a worker must report within
   * 90 s or claimNextNative may give the job to another claim.
   */
  fun updateNativeProgress(
    id: String,
    generation: String,
    claimToken: String,
    downloadedBytes: Long,
    totalBytes: Long,
    partialSourceUrl: String,
    entityTag: String,
    lastModified: String,
  ): Boolean = synchronized(lock) {
    val ledger = readLocked()
    val job = ledger.optJSONObject(id) ?: return@synchronized false
    if (!nativeClaimMatches(job, generation, claimToken)) return@synchronized false
    val current = job.optLong("downloadedBytes")
    job.put("downloadedBytes", maxOf(downloadedBytes, current))
    if (totalBytes > 0L) job.put("totalBytes", totalBytes)
    // Blank strings keep the previous value, so a caller may omit validator fields it does not
    // have.
    if (partialSourceUrl.isNotBlank()) job.put("partialSourceUrl", partialSourceUrl)
    if (entityTag.isNotBlank()) job.put("entityTag", entityTag)
    if (lastModified.isNotBlank()) job.put("lastModified", lastModified)
    job.put("ownerLeaseUntil", System.currentTimeMillis() + nativeLeaseMs)
    job.put("updatedAt", System.currentTimeMillis())
    ledger.put(id, job)
    writeLocked(ledger)
    true
  }

  fun transition(arguments: Map<*, *>): Boolean = synchronized(lock) {
    val id = arguments["id"]?.toString().orEmpty()
    val generation = arguments["generation"]?.toString().orEmpty()
    val state = arguments["state"]?.toString().orEmpty()
    // Only this case reads strictly, so a corrupt stored string throws instead of being treated as
    // an empty ledger.
    val canInitializePaused = state == "paused" &&
      arguments["allowMissing"] == true &&
      id.isNotBlank() &&
      generation.isNotBlank()
    val ledger = readLocked(strict = canInitializePaused)
    // A missing id returns true only for a paused transition that allows a missing record, and
    // nothing is written in that case.
    val job = ledger.optJSONObject(id)
      ?: return@synchronized canInitializePaused && !ledger.has(id)
    // Refuses on a generation mismatch, a state outside the list, a job in flutter_terminal,
    // completion of a job that is not already completed, or moving a completed job to anything but
    // completed or removed. Example: running to completed is false, and completed to paused is
    // false.
    if (
      job.optString("generation") != generation ||
      state !in listOf("completed", "paused", "cancelled", "removed", "failed", "retry", "queued") ||
      job.optString("state") == "flutter_terminal" ||
      (state == "completed" && job.optString("state") != "completed") ||
      (job.optString("state") == "completed" &&
        state !in listOf("completed", "removed"))
    ) return@synchronized false
    copyProgress(arguments, job)
    (arguments["item"] as? Map<*, *>)?.let { updateItemSnapshot(job, jsonObject(it)) }
    job.put("state", state)
    // An accepted transition releases ownership even from a native owner whose lease is still
    // live.
    job.put("owner", "none")
    job.put("ownerLeaseUntil", 0L)
    job.put("claimToken", "")
    job.put("terminalToken", "")
    job.put("revision", job.optLong("revision") + 1L)
    job.put("updatedAt", System.currentTimeMillis())
    ledger.put(id, job)
    writeLocked(ledger)
    true
  }

  fun snapshots(): List<Map<String, Any?>> = synchronized(lock) {
    val ledger = readLocked()
    val identities = ledger.keys()
    val result = mutableListOf<Map<String, Any?>>()
    while (identities.hasNext()) {
      ledger.optJSONObject(identities.next())?.let { result.add(snapshotMap(it)) }
    }
    // Snapshots come back ordered oldest enqueued first.
    result.sortedBy { (it["enqueuedAt"] as? Number)?.toLong() ?: Long.MAX_VALUE }
  }

  private fun readLocked(strict: Boolean = false): JSONObject {
    // A missing key yields an empty ledger; with strict false, corrupt data also decodes as empty,
    // and the next write replaces the stored string.
    val encoded = preferences.getString(ledgerKey, null) ?: return JSONObject()
    return decodeLedger(encoded, strict)
  }

  private fun decodeLedger(encoded: String, strict: Boolean): JSONObject = try {
    JSONObject(encoded)
  } catch (exception: Exception) {
    if (strict) throw exception
    JSONObject()
  }

  private fun writeLocked(ledger: JSONObject) {
    // commit() writes synchronously and reports success. On failure check throws
    // IllegalStateException out of the public method, and the in-memory changes, held only in the
    // local ledger, are dropped.
    check(preferences.edit().putString(ledgerKey, ledger.toString()).commit()) {
      "Unable to commit durable download ledger"
    }
  }

  /**
   * Counts jobs whose lease is unexpired, whose owner is flutter or native and whose state is
   * running or finishing. Example: a native_running job with an expired lease is not counted,
   * which frees its slot.
   */
  private fun liveOwnerCountLocked(
    ledger: JSONObject,
    nowMilliseconds: Long,
    excludingId: String = "",
  ): Int =
    ledger.keys().asSequence().count { identity ->
      if (identity == excludingId) return@count false
      val job = ledger.optJSONObject(identity) ?: return@count false
      val state = job.optString("state")
      job.optLong("ownerLeaseUntil") > nowMilliseconds &&
        job.optString("owner") in listOf("flutter", "native") &&
        state in listOf("flutter_running", "flutter_terminal", "native_running")
    }

  /** Returns the active job with the earliest enqueue time. */
  private fun primaryActiveJobLocked(ledger: JSONObject): JSONObject? {
    var primary: JSONObject? = null
    val identities = ledger.keys()
    while (identities.hasNext()) {
      val job = ledger.optJSONObject(identities.next()) ?: continue
      if (
        job.optString("state") !in
        listOf("flutter_running", "flutter_terminal", "queued", "retry", "native_running")
      ) {
        continue
      }
      // Using >= keeps the first job found when enqueue times tie.
      if (primary != null && job.optLong("enqueuedAt") >= primary.optLong("enqueuedAt")) continue
      primary = job
    }
    return primary
  }

  /**
   * All six conditions must hold, so a correct token is refused once the lease has expired or the
   * state has moved away from native_running.
   */
  private fun nativeClaimMatches(
    job: JSONObject,
    generation: String,
    claimToken: String,
  ): Boolean =
    job.optString("generation") == generation &&
      job.optString("owner") == "native" &&
      job.optString("claimToken") == claimToken &&
      claimToken.isNotBlank() &&
      job.optLong("ownerLeaseUntil") > System.currentTimeMillis() &&
      job.optString("state") == "native_running"

  /**
   * Values that are not numbers are ignored. downloadedBytes only grows, totalBytes changes only
   * when positive, and blank validator strings keep the old value.
   */
  private fun copyProgress(source: Map<*, *>, job: JSONObject) {
    (source["downloadedBytes"] as? Number)?.toLong()?.let {
      job.put("downloadedBytes", maxOf(it, job.optLong("downloadedBytes")))
    }
    (source["totalBytes"] as? Number)?.toLong()?.takeIf { it > 0L }?.let {
      job.put("totalBytes", it)
    }
    listOf("partialSourceUrl", "entityTag", "lastModified").forEach { key ->
      val value = source[key]?.toString().orEmpty()
      if (value.isNotBlank()) job.put(key, value)
    }
  }

  /**
   * The item is replaced whole, but filePath and directUrl change only when non-blank, and headers
   * change only when the item carries an object. isHls falls back to the job's previous value when
   * the item lacks it.
   */
  private fun updateItemSnapshot(job: JSONObject, item: JSONObject) {
    job.put("item", item)
    listOf("filePath", "directUrl").forEach { key ->
      val value = item.optString(key)
      if (value.isNotBlank()) job.put(key, value)
    }
    item.optJSONObject("headers")?.let { job.put("headers", it) }
    job.put("isHls", item.optBoolean("isHls", job.optBoolean("isHls", false)))
  }

  /**
   * Builds the flat map handed to callers. Item fields default to an empty string when no item is
   * stored, and server is read from sourceServerName.
   */
  private fun snapshotMap(job: JSONObject): Map<String, Any?> {
    val item = job.optJSONObject("item")
    return mapOf(
      "id" to job.optString("id"),
      "generation" to job.optString("generation"),
      "state" to job.optString("state"),
      "owner" to job.optString("owner"),
      "ownerLeaseUntil" to job.optLong("ownerLeaseUntil"),
      "terminalToken" to job.optString("terminalToken"),
      "revision" to job.optLong("revision"),
      "enqueuedAt" to job.optLong("enqueuedAt"),
      "downloadedBytes" to job.optLong("downloadedBytes"),
      "totalBytes" to job.optLong("totalBytes"),
      "partialSourceUrl" to job.optString("partialSourceUrl"),
      "entityTag" to job.optString("entityTag"),
      "lastModified" to job.optString("lastModified"),
      "title" to (item?.optString("title") ?: ""),
      "subtitle" to (item?.optString("subtitle") ?: ""),
      "quality" to (item?.optString("quality") ?: ""),
      "server" to (item?.optString("sourceServerName") ?: ""),
      "command" to job.optString("command"),
      "commandAt" to job.optLong("commandAt"),
      "error" to job.optString("error"),
    )
  }

  /**
   * Entries with a null key are dropped; other keys are converted with toString.
   */
  private fun jsonObject(source: Map<*, *>): JSONObject = JSONObject().apply {
    source.entries.forEach { entry ->
      entry.key?.toString()?.let { put(it, jsonValue(entry.value)) }
    }
  }

  /**
   * Nested maps and iterables are converted recursively, null becomes JSONObject.NULL, and any
   * other type is stored as its toString text.
   */
  private fun jsonValue(value: Any?): Any = when (value) {
    null -> JSONObject.NULL
    is Map<*, *> -> jsonObject(value)
    is Iterable<*> -> JSONArray().apply { value.forEach { put(jsonValue(it)) } }
    is Boolean, is Number -> value
    is String -> value
    else -> value.toString()
  }

  companion object {
    private const val preferencesName = "kc_durable_downloads_v1"
    private const val ledgerKey = "ledger"
    /**
     * The cap on live leases that both register and claimNextNative check.
     */
    private const val maxGlobalTransfers = 3
    private const val flutterLeaseMs = 25_000L
    private const val nativeLeaseMs = 90_000L
    private const val terminalLeaseMs = 120_000L
    /**
     * The lock sits in the companion, so every instance in the process synchronizes on the same
     * monitor.
     */
    private val lock = Any()
  }

  /**
   * Only touched inside the lock; it pairs a stored string instance with its decoded ledger for
   * nativeClaimActive, and no other method updates it.
   */
  private var nativeClaimSnapshot: Pair<String, JSONObject>? = null

}

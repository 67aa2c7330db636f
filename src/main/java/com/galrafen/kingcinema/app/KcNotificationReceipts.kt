/*
 * Records notification "received" and "push_open" events as rows in a JSON state kept in private
 * SharedPreferences, then uploads them in batches from one JobScheduler job. capture cleans up the
 * push data and builds a policy input from it. It checks the input against the "seen", "pending"
 * and "complete" lists, appends a pending row when needed, and calls schedule, which books one
 * persisted job for the earliest due time. flushBatch, run by that job, posts due rows with signed
 * headers and passes every selected row to resolve. resolve moves answered rows to "complete" and
 * gives the rest a new retry time. Every read-modify-save of the state happens under lock, and
 * prune runs around each change to drop expired, malformed or excess rows.
 */
package com.galrafen.kingcinema.app

import android.app.UiModeManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.PersistableBundle
import androidx.core.app.NotificationManagerCompat
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection

internal object KcNotificationReceipts {
  private const val preferencesName = "kc_notification_receipts_v1"
  internal val networkExecutor: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * A single thread, so receivedAsync, pushOpenedAsync and scheduleAsync run one at a time, in the
   * order they were submitted.
   */
  private val captureExecutor = Executors.newSingleThreadExecutor()
  /**
   * Supplies the 0..30000 jitter value that resolve passes to retryDelayMs.
   */
  private val random = SecureRandom()
  /**
   * Guards every load, change and save of the stored state, so that capture, schedule, flushBatch
   * and resolve never overwrite each other's writes.
   */
  private val lock = Any()
  /**
   * Fixed id for the single upload job; schedule finds the pending job by this id, and scheduling
   * again under the same id replaces it.
   */
  private const val jobId = 144_012

  fun received(context: Context, data: Map<String, String>) {
    try {
      capture(context.applicationContext, data, "received")
    } catch (error: Exception) {
      // Capture failures are ignored.
    }
  }

  /**
   * completion runs in finally, so the caller is called back even when capture throws or returns
   * early.
   */
  fun receivedAsync(
    context: Context,
    data: Map<String, String>,
    completion: (() -> Unit)? = null,
  ) {
    val appContext = context.applicationContext
    captureExecutor.execute {
      try {
        capture(appContext, data, "received")
      } catch (error: Exception) {
        // Capture failures are ignored.
      } finally {
        completion?.invoke()
      }
    }
  }

  fun pushOpenedAsync(context: Context, data: Map<String, String>) {
    val appContext = context.applicationContext
    captureExecutor.execute {
      try {
        capture(appContext, data, "push_open")
      } catch (error: Exception) {
        // Capture failures are ignored.
      }
    }
  }

  private fun capture(appContext: Context, data: Map<String, String>, eventType: String) {
    if (!enabledPhone(appContext)) return
    val now = now(appContext)
    val preferences = KcNativeAppSession.preferences(appContext)
    // Nothing is recorded when the stored in-app switch or the system notification setting is off.
    if (!preferences.getBoolean("flutter.kc_notifications_enabled", true) ||
      !NotificationManagerCompat.from(appContext).areNotificationsEnabled()
    ) return
    // A null here means the payload was rejected, and nothing is stored for it.
    val flattened = flattened(data) ?: return
    val input = KcNotificationReceiptPolicy.input(
      flattened,
      eventType,
      now,
    ) ?: return
    // The device id must be 1 to 128 characters after trimming, the same bound validPending
    // applies, so a new row is not pruned at once.
    val preferenceDeviceId = preferences.getString("flutter.kc_device_id", "").orEmpty().trim()
    if (preferenceDeviceId.isEmpty()) return
    if (preferenceDeviceId.length > 128) return
    val deviceId = preferenceDeviceId
    val keyId = KcNativeAppSession.currentKeyId() ?: return
    synchronized(lock) {
      val state = state(appContext)
      prune(state, now)
      val seen = array(state, "seen")
      // The hash covers device, key id, campaign, message hash and display hash, so each displayed
      // notification is observed once per device key.
      val displayObservationKey = seenKey(deviceId, keyId, input)
      var hasSeen = false
      for (index in 0 until seen.length()) {
        if (seen.optJSONObject(index)?.optString("key") == displayObservationKey) {
          hasSeen = true
          break
        }
      }
      // An open counts only when a receipt for the same display was seen first; otherwise the open
      // is dropped.
      if (eventType == "push_open") {
        if (!hasSeen) return
      }
      // Only the first receipt adds a seen entry, and later duplicates still go through the
      // pending and complete check below.
      if (eventType == "received" && !hasSeen) {
        seen.put(
          JSONObject()
            .put("key", displayObservationKey)
            .put("observed_at_ms", now)
            .put("expires_at_ms", input.expiresAtMs),
        )
      }
      // There is one key per device, campaign and event type, so each event is queued at most once
      // while its row stays in pending or complete.
      val key = KcNotificationReceiptPolicy.key(deviceId, input.campaignId, eventType)
      var exists = false
      for (section in listOf("pending", "complete")) {
        val items = array(state, section)
        for (index in 0 until items.length()) {
          if (items.optJSONObject(index)?.optString("key") == key) { exists = true; break }
        }
        if (exists) break
      }
      // A new row starts at zero attempts, and its first send is delayed by initialDelayMs, which
      // is given the time left before the row expires.
      if (!exists) {
        array(state, "pending").put(
          JSONObject()
            .put("key", key)
            .put("device_id", deviceId)
            .put("device_key_id", keyId)
            .put("campaign_id", input.campaignId)
            .put("event_type", eventType)
            .put("notification_display_sha256", input.displaySha)
            .put("notification_display_signature", input.displaySignature)
            .put("notification_display_key_id", input.displayKeyId)
            .put("observed_at_ms", now)
            .put("expires_at_ms", input.expiresAtMs)
            .put("attempts", 0)
            .put(
              "next_at_ms",
              now + KcNotificationReceiptPolicy.initialDelayMs(
                deviceId,
                input.campaignId,
                eventType,
                input.expiresAtMs - now,
              ),
            ),
        )
      }
      // Pruning again enforces the list limits after the append. If commit fails, no job is
      // scheduled.
      prune(state, now)
      if (!save(appContext, state)) return
    }
    schedule(appContext)
  }

  /**
   * Returns null for more than 80 entries or more than 32768 value characters in total. Otherwise
   * it copies the map and merges the listed fields out of any JSON in the payload, data or
   * notification_data entries.
   */
  private fun flattened(data: Map<String, String>): Map<String, String>? {
    if (data.size > 80 || data.values.sumOf { it.length } > 32_768) return null
    val result = LinkedHashMap(data)
    val wrappers = setOf(
      "campaign_id",
      "google.message_id",
      "gcm.message_id",
      "notification_tag",
      "notification_display_sha256",
      "notification_display_signature",
      "notification_display_key_id",
      "notification_display_expires_at",
    )
    // For example, {"payload": "{\"campaign_id\":7}"} adds campaign_id "7" next to the original
    // keys.
    for (wrapper in listOf("payload", "data", "notification_data")) {
      val value = data[wrapper] ?: continue
      if (!absorb(wrappers, result, value, 1)) return null
    }
    return result
  }

  private fun absorb(
    fields: Set<String>,
    result: LinkedHashMap<String, String>,
    json: String,
    depth: Int,
  ): Boolean {
    // A top-level wrapper is depth 1 and a wrapper nested inside it is depth 2. A third level,
    // oversized text or text that fails to parse rejects the whole payload.
    if (json.length > 16_384 || depth > 2) return false
    val parsed = try { JSONObject(json) } catch (error: Exception) { return false }
    for (field in fields) {
      if (!parsed.has(field)) continue
      val value = parsed.optString(field)
      // A field seen twice must carry the same value each time; any conflict rejects the payload.
      if (result.containsKey(field) && result[field] != value) return false
      result[field] = value
    }
    for (wrapper in listOf("payload", "data", "notification_data")) {
      // optString also turns a nested JSON object into its text, so wrappers may hold either
      // strings or objects.
      if (parsed.has(wrapper) && !absorb(fields, result, parsed.optString(wrapper), depth + 1)) return false
    }
    return true
  }

  private fun now(context: Context): Long = KcNativeAppSession.nowMs(context)

  /**
   * Takes the earliest due time over the pending rows and books the job for it; with no pending
   * rows it returns without scheduling.
   */
  fun schedule(context: Context, replace: Boolean = false) {
    if (!enabledPhone(context)) return
    try {
      val due = synchronized(lock) {
        val state = state(context)
        val now = now(context)
        prune(state, now)
        save(context, state)
        val pending = array(state, "pending")
        val dues = mutableListOf<Long>()
        for (index in 0 until pending.length()) {
          val item = pending.getJSONObject(index)
          // A row is due at the earlier of its next send time and its expiry. For example, next
          // 5000 and expiry 4000 give 4000.
          dues += minOf(
            item.optLong("next_at_ms", now),
            item.optLong("expires_at_ms", now),
          )
        }
        // The result is never earlier than a server throttle. For example, dues 9000 and 5000 with
        // network_not_before_ms 7000 give 7000.
        dues.minOrNull()?.let { maxOf(it, state.optLong("network_not_before_ms", 0L)) }
      } ?: return
      val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
      val existing = scheduler.allPendingJobs.firstOrNull { it.id == jobId }
      // An existing job is kept if it is due no more than one second after the new time. For
      // example, for a new due of 10000, an existing 10500 is kept and an existing 12000 is
      // replaced; replace forces a new booking.
      if (!replace && existing != null &&
        existing.extras.getLong("due", Long.MAX_VALUE) <= due + 1_000L
      ) return
      val extras = PersistableBundle().apply { putLong("due", due) }
      val info = JobInfo.Builder(
        jobId,
        ComponentName(context, KcNotificationReceiptJobService::class.java),
      )
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setMinimumLatency(maxOf(1_000L, due - now(context)))
        .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
        .setPersisted(true)
        .setExtras(extras)
        .build()
      scheduler.schedule(info)
    } catch (error: Exception) {
      // Scheduling failures are ignored; pending rows stay stored.
    }
  }

  fun scheduleAsync(
    context: Context,
    replace: Boolean = false,
    completion: (() -> Unit)? = null,
  ) {
    val appContext = context.applicationContext
    // Running on the capture thread queues scheduling behind any capture submitted earlier.
    captureExecutor.execute {
      try {
        schedule(appContext, replace)
      } finally {
        completion?.invoke()
      }
    }
  }

  /**
   * Combines a manifest metadata flag with television mode and feature checks. Any exception
   * yields false, which turns off capture, scheduling and flushing.
   */
  private fun enabledPhone(context: Context): Boolean {
    return try {
      val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
      val application = context.packageManager.getApplicationInfo(
        context.packageName,
        PackageManager.GET_META_DATA,
      )
      KcNotificationReceiptPolicy.mobileEnabled(
        application.metaData?.getBoolean("kingcinema.notification_receipts_mobile_enabled", false) == true,
        uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION,
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION),
      )
    } catch (error: Exception) {
      false
    }
  }

  /**
   * Sends up to 20 due rows in one signed POST. Every path after the selection step ends in
   * resolve, except the early return taken when stopped is set before the request is built.
   */
  fun flushBatch(context: Context, stopped: AtomicBoolean) {
    if (!enabledPhone(context)) return
    val now = now(context)
    val session = KcNativeAppSession.read(context)
    val selected = synchronized(lock) {
      val state = state(context)
      prune(state, now)
      save(context, state)
      // While a server throttle window is still open, nothing is selected or changed.
      if (state.optLong("network_not_before_ms", 0L) > now) return
      array(state, "pending").let { pending ->
        (0 until pending.length()).map { pending.getJSONObject(it) }
      }.filter { (it.optLong("next_at_ms")) <= now }
        .take(KcNotificationReceiptPolicy.batchSize)
    }
    if (selected.isEmpty()) return
    // With no session, each selected row is retried with a one-hour retryAfterMs, and none is
    // completed.
    if (session == null) {
      resolve(context, selected, emptyMap(), 3_600_000L)
      return
    }
    // Rows bound to another device id or key id are given the result "invalid", which resolve
    // moves to complete without sending them.
    val sendable = selected.filter {
      it.optString("device_id") == session.device &&
        it.optString("device_key_id") == session.key
    }
    val finalResults = selected.filterNot { it in sendable }
      .associate { it.getString("key") to "invalid" }.toMutableMap()
    // Here every selected row carries "invalid", so all of them move to complete.
    if (sendable.isEmpty()) {
      resolve(context, selected, finalResults, 0L)
      return
    }
    // Returning here leaves the selected rows untouched, still due for the next run.
    if (stopped.get()) return
    val events = JSONArray()
    sendable.forEach {
      events.put(
        JSONObject()
          .put("campaign_id", it.getLong("campaign_id"))
          .put("event_type", it.getString("event_type"))
          .put(
            "notification_display_sha256",
            it.getString("notification_display_sha256"),
          )
          .put(
            "notification_display_signature",
            it.getString("notification_display_signature"),
          )
          .put(
            "notification_display_key_id",
            it.getString("notification_display_key_id"),
          )
          .put("observed_at_ms", it.getLong("observed_at_ms")),
      )
    }
    val body = JSONObject()
      .put("device_id", session.device)
      .put("events", events)
      .toString()
    var retryAfterMs = 0L
    var connection: HttpURLConnection? = null
    try {
      val endpoint = session.receiptEndpoint
      val headers = session.signedPostHeaders(
        endpoint,
        body,
        now(context),
      )
      // The session binding is read again after signing; if it changed, or the job was stopped,
      // the rows are retried with no throttle.
      if (stopped.get() || KcNativeAppSession.read(context)?.binding != session.binding) {
        // The finally block resolves the batch without a server throttle.
        return
      }
      connection = (endpoint.toURL().openConnection() as HttpsURLConnection).apply {
        // Redirects are not followed, so the signed request goes only to the endpoint.
        instanceFollowRedirects = false
        connectTimeout = 5_000
        readTimeout = 8_000
        requestMethod = "POST"
        doOutput = true
      }
      headers.forEach { (name, value) -> connection!!.setRequestProperty(name, value) }
      val bytes = body.toByteArray(Charsets.UTF_8)
      connection.setFixedLengthStreamingMode(bytes.size)
      connection.outputStream.use { it.write(bytes) }
      val status = connection.responseCode
      // Only a 429 or 503 reply sets retryAfterMs. A positive value becomes a server throttle in
      // finally.
      if (status == 429 || status == 503) {
        retryAfterMs = parseRetryAfter(
          connection.getHeaderField("Retry-After"),
          now,
        )
      }
      if (status in 200..299) {
        val text = connection.inputStream.use { input ->
          val output = ByteArrayOutputStream()
          val buffer = ByteArray(4096)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            // The reply is capped at 32768 bytes. Exceeding it throws, which the catch absorbs, so
            // every sendable row is retried.
            require(output.size() <= 32_768)
          }
          output.toString(Charsets.UTF_8.name())
        }
        val response = JSONObject(text)
        val results = response.optJSONArray("results")
        // Results are matched by position and are used only when success is true and the count
        // equals the number of sendable rows; otherwise all sendable rows are retried.
        if (response.optBoolean("success") && results != null &&
          results.length() == sendable.size
        ) {
          for (index in sendable.indices) {
            val result = results.getJSONObject(index)
            val expected = sendable[index]
            // A row becomes final only if terminalReply accepts the echoed campaign, event type
            // and status. resolve checks only that a key has a result, not its status.
            if (
              KcNotificationReceiptPolicy.terminalReply(
                expected.getLong("campaign_id"),
                expected.getString("event_type"),
                result.optLong("campaign_id"),
                result.optString("event_type"),
                result.optString("status"),
              )
            ) {
              finalResults[expected.getString("key")] = result.getString("status")
            }
          }
        }
      }
    } catch (error: Exception) {
      // Items without a result are rescheduled by resolve.
    } finally {
      connection?.disconnect()
      resolve(context, selected, finalResults, retryAfterMs, retryAfterMs > 0L)
    }
  }

  /**
   * Reloads the state under lock instead of trusting the selected objects, because capture or
   * prune may have changed it during the upload.
   */
  private fun resolve(
    context: Context,
    selected: List<JSONObject>,
    results: Map<String, String>,
    retryAfterMs: Long,
    serverThrottle: Boolean = false,
  ) {
    synchronized(lock) {
      val now = now(context)
      val state = state(context)
      prune(state, now)
      // The throttle only ever extends: the stored time becomes the later of the old one and now
      // plus retryAfterMs.
      if (serverThrottle) {
        state.put(
          "network_not_before_ms",
          maxOf(
            state.optLong("network_not_before_ms", 0L),
            now + retryAfterMs,
          ),
        )
      }
      val selectedKeys = selected.map { it.getString("key") }.toSet()
      val previous = array(state, "pending")
      val remaining = JSONArray()
      val complete = array(state, "complete")
      for (index in 0 until previous.length()) {
        val item = previous.getJSONObject(index)
        val key = item.getString("key")
        // Rows added while the upload ran are kept unchanged.
        if (key !in selectedKeys) {
          remaining.put(item)
          continue
        }
        // A completed row keeps only its key and timestamps, which is enough for the duplicate
        // check in capture. Rows pruned during the upload are absent here, and their results are
        // dropped.
        if (results.containsKey(key)) {
          complete.put(
            JSONObject()
              .put("key", key)
              .put("observed_at_ms", item.getLong("observed_at_ms"))
              .put("expires_at_ms", item.getLong("expires_at_ms")),
          )
        } else {
          // The count is clamped to 30 before the increment, so stored attempts never exceed 31,
          // inside validPending's range.
          val attempts = item.optInt("attempts", 0).coerceIn(0, 30)
          val delay = KcNotificationReceiptPolicy.retryDelayMs(
            attempts,
            random.nextInt(30_001).toLong(),
            retryAfterMs,
          )
          item.put("attempts", attempts + 1)
          item.put("next_at_ms", now + delay)
          remaining.put(item)
        }
      }
      state.put("pending", remaining)
      prune(state, now)
      save(context, state)
    }
  }

  /**
   * A delta-seconds value is clamped to one day, so "120" gives 120000. Otherwise it tries an
   * HTTP-date, clamped to 0..86400000 ms after now. A missing, past or unparsable value gives 0,
   * which means no throttle.
   */
  private fun parseRetryAfter(value: String?, now: Long): Long {
    val seconds = value?.trim()?.toLongOrNull()
    if (seconds != null) return seconds.coerceIn(0L, 86_400L) * 1_000L
    return try {
      val formatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
      formatter.isLenient = false
      ((formatter.parse(value ?: return 0L)?.time ?: now) - now)
        .coerceIn(0L, 86_400_000L)
    } catch (error: Exception) {
      0L
    }
  }

  private fun seenKey(
    deviceId: String,
    keyId: String,
    input: KcNotificationReceiptPolicy.Input,
  ): String {
    return KcNotificationReceiptPolicy.sha256(
      deviceId +
        "|" +
        keyId +
        "|" +
        input.campaignId +
        "|" +
        input.messageHash +
        "|" +
        input.displaySha,
    )
  }

  private fun storage(context: Context): SharedPreferences =
    context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

  /**
   * A missing or unparsable stored state starts over as an empty object.
   */
  private fun state(context: Context): JSONObject = try {
    JSONObject(storage(context).getString("state", "{}").orEmpty())
  } catch (error: Exception) {
    JSONObject()
  }

  /**
   * commit writes synchronously and reports success, which capture uses to decide whether to
   * schedule.
   */
  private fun save(context: Context, state: JSONObject): Boolean =
    storage(context).edit().putString("state", state.toString()).commit()

  /**
   * A missing array is created and attached to the state, so appends to the returned array are
   * saved with it.
   */
  private fun array(state: JSONObject, name: String): JSONArray =
    state.optJSONArray(name) ?: JSONArray().also { state.put(name, it) }

  /**
   * Keeps rows that the policy still retains, that have a 64-character lowercase hex key, and, for
   * pending, that pass validPending. Each list is then trimmed to its newest entries up to the
   * limit.
   */
  private fun prune(state: JSONObject, now: Long) {
    for ((name, limit) in listOf(
      "pending" to KcNotificationReceiptPolicy.maxPending,
      "complete" to KcNotificationReceiptPolicy.maxCompleted,
      "seen" to 1024,
    )) {
      val kept = JSONArray()
      val source = array(state, name)
      for (index in 0 until source.length()) {
        val item = source.optJSONObject(index) ?: continue
        if (!KcNotificationReceiptPolicy.retained(
            item.optLong("observed_at_ms"),
            item.optLong("expires_at_ms"),
            now,
          )
        ) continue
        if (!Pattern.compile("[a-f0-9]{64}").matcher(item.optString("key")).matches()) continue
        if (name == "pending" && !validPending(item)) continue
        kept.put(item)
      }
      val retained = JSONArray()
      // Rows are appended in order, so the tail is the newest. For example, 600 valid pending rows
      // keep indices 88 to 599.
      for (index in maxOf(0, kept.length() - limit) until kept.length()) retained.put(kept.getJSONObject(index))
      state.put(name, retained)
    }
  }

  /**
   * Rejects pending rows whose fields could not form a valid request or whose key does not match
   * the device, campaign and event type they carry.
   */
  private fun validPending(item: JSONObject): Boolean {
    val device = item.optString("device_id")
    val campaign = item.optLong("campaign_id", 0L)
    val eventType = item.optString("event_type")
    if (
      device.isBlank() ||
      device.length > 128 ||
      campaign <= 0 ||
      eventType !in setOf(
        "received",
        "push_open",
      ) ||
      item.optString("key") !=
        KcNotificationReceiptPolicy.key(device, campaign, eventType) ||
      !Pattern.compile("[a-f0-9]{64}").matcher(item.optString("device_key_id")).matches() ||
      !Pattern.compile("[a-f0-9]{64}")
        .matcher(item.optString("notification_display_sha256")).matches() ||
      !Pattern.compile("[A-Za-z0-9_-]{86}")
        .matcher(item.optString("notification_display_signature")).matches() ||
      !Pattern.compile("[A-Za-z0-9_.-]{1,64}")
        .matcher(item.optString("notification_display_key_id")).matches() ||
      item.optLong("next_at_ms", 0L) <= 0L
    ) return false
    val attempts = item.optInt("attempts", 0)
    // Attempts must lie in 0..31; a missing value reads as 0.
    return attempts in 0 until 32
  }

}

package io.flutter.plugins.videoplayer;

import android.os.SystemClock;

import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.util.IdentityHashMap;

/**
 * Process-wide estimate of recent network throughput, fed by media transfers.
 *
 * <p>The estimate is short-lived: it is only reported while the last sample is at most
 * {@link #FRESH_MS} old.
 */
@UnstableApi
final class NativeMediaNetworkBudget implements TransferListener {
  private static final long FRESH_MS = 30_000L;
  private static final double FAST_ALPHA = 0.35d;
  private static final double CAP_MBPS = 512d;
  private static final long MIN_PROGRESS_BYTES = 128L * 1024L;
  private static final long SETTLED_BYTES = 64L * 1024L;
  private static final long MIN_PROGRESS_MS = 100L;
  private static final long MIN_SETTLED_MS = 10L;
  static final NativeMediaNetworkBudget INSTANCE = new NativeMediaNetworkBudget();

  private final IdentityHashMap<DataSource, Sample> transfers = new IdentityHashMap<>();
  private double megabits;
  private long measuredAt;

  public NativeMediaNetworkBudget() {}

  /** Recent throughput, or null after the measurement has expired or before the first sample. */
  public synchronized Double recentMegabits() {
    // Before the first sample megabits is 0, so this returns null. A negative age is also
    // rejected.
    long age = SystemClock.elapsedRealtime() - measuredAt;
    return megabits > 0d && age >= 0L && age <= FRESH_MS ? megabits : null;
  }

  private void record(long bytes, long elapsedMs, long now) {
    // Bytes times 8 over 1000 per ms gives Mbps. Example: 262144 bytes in 200 ms is about 10.49
    // Mbps.
    double next = bytes * 8e-3d / elapsedMs;
    if (!Double.isFinite(next) || next <= 0d) {
      return;
    }
    next = Math.min(next, CAP_MBPS);
    // Blend with a still fresh estimate; otherwise the new sample replaces it.
    megabits = megabits <= 0d || now - measuredAt > FRESH_MS
        ? next
        : next * FAST_ALPHA + megabits * 0.65d;
    measuredAt = now;
  }

  @Override
  public void onTransferInitializing(
      DataSource source, DataSpec dataSpec, boolean isNetwork) {}

  @Override
  public synchronized void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    if (!isNetwork) {
      return;
    }
    // Samples are keyed by source identity; restarting on the same source discards its unrecorded
    // bytes.
    transfers.put(source, new Sample(SystemClock.elapsedRealtime()));
  }

  @Override
  public synchronized void onBytesTransferred(
      DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
    Sample sample = transfers.get(source);
    if (!isNetwork || sample == null || bytesTransferred <= 0) {
      return;
    }
    sample.bytes += bytesTransferred;
    long now = SystemClock.elapsedRealtime();
    long elapsed = now - sample.startedAt;
    // Measure only once enough bytes and time have accumulated, then start a new sample.
    if (sample.bytes >= MIN_PROGRESS_BYTES && elapsed >= MIN_PROGRESS_MS) {
      record(sample.bytes, elapsed, now);
      sample.bytes = 0L;
      sample.startedAt = now;
    }
  }

  @Override
  public synchronized void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    // The entry is removed before the isNetwork check, so no sample outlives its transfer.
    Sample sample = transfers.remove(source);
    if (!isNetwork || sample == null) {
      return;
    }
    long now = SystemClock.elapsedRealtime();
    // A leftover tail is recorded only if it has at least 64 KiB over at least 10 ms.
    if (sample.bytes < SETTLED_BYTES || now - sample.startedAt < MIN_SETTLED_MS) {
      return;
    }
    record(sample.bytes, now - sample.startedAt, now);
  }

  public static final class Sample {
    long startedAt;
    long bytes;

    public Sample(long startedAt) {
      this.startedAt = startedAt;
    }
  }
}

package io.flutter.plugins.videoplayer;

import java.util.Locale;

final class NativeMediaPrefixPrefetchPolicy {
  static final long MAX_GENERATION_BYTES = 16L * 1024L * 1024L;
  static final long MAX_PER_ITEM_BYTES = 3L * 1024L * 1024L;
  static final int MAX_CANDIDATES = 10;

  private NativeMediaPrefixPrefetchPolicy() {}

  /** Clamps the requested session budget to [1, MAX_GENERATION_BYTES]. */
  public static long boundedGenerationBytes(Number requestedBytes) {
    // Null means the maximum. Zero or negative becomes 1, and longValue truncates fractions.
    long value = requestedBytes == null ? MAX_GENERATION_BYTES : requestedBytes.longValue();
    return Math.max(1L, Math.min(value, MAX_GENERATION_BYTES));
  }

  /** Clamps the requested per-item prefix budget to [1, MAX_PER_ITEM_BYTES]. */
  public static long boundedPerItemBytes(Number requestedBytes) {
    long value = requestedBytes == null ? MAX_PER_ITEM_BYTES : requestedBytes.longValue();
    return Math.max(1L, Math.min(value, MAX_PER_ITEM_BYTES));
  }

  public static boolean isHlsKind(Object kind) {
    // Case and surrounding whitespace are ignored, so " HLS " counts.
    return kind != null && "hls".equals(kind.toString().trim().toLowerCase(Locale.ROOT));
  }

  /** Number of items to warm up for the measured throughput. */
  public static int windowForMegabits(double megabits) {
    // Unknown or non-positive throughput falls back to the middle window of 5.
    if (!Double.isFinite(megabits) || megabits <= 0d) {
      return 5;
    }
    if (megabits >= 30d) {
      return 10;
    }
    if (megabits >= 8d) {
      return 7;
    }
    if (megabits >= 2d) {
      return 5;
    }
    return 3;
  }

  /** Prefix size reserved for one ranked item; higher ranks on fast networks get more bytes. */
  public static long bytesForRank(double megabits, int completedInitialAdmissions) {
    // The first admission on 18+ Mbps gets 3 MiB, the first two on 8+ Mbps get 2 MiB, and
    // everything else gets 1.5 MiB.
    if (completedInitialAdmissions == 0 && megabits >= 18d) {
      return MAX_PER_ITEM_BYTES;
    }
    if (completedInitialAdmissions < 2 && megabits >= 8d) {
      return 2L * 1024L * 1024L;
    }
    return 3L * 512L * 1024L;
  }

  /** Preferred HLS variant height for the measured throughput. */
  public static int preferredHlsHeight(double megabits) {
    return megabits >= 4d ? 720 : 480;
  }
}

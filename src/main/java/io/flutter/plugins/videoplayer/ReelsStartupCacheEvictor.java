/*
 * Keeps a media3 cache under maxBytes by removing the least recently touched spans. It skips spans
 * of resources registered for the current playback session, and it takes spans protected by a
 * retained startup only when no unprotected candidate is left. The cache's CacheEvictor callbacks
 * keep the LRU set and the byte counters in step, while retain and retainPlaybackResource mark
 * what to keep. Session bytes are subtracted before the total is compared with maxBytes.
 */
package io.flutter.plugins.videoplayer;

import androidx.media3.common.C;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheEvictor;
import androidx.media3.datasource.cache.CacheSpan;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * LRU evictor that never removes current playback resources and evicts spans protected for
 * startups only when nothing else is left.
 */
@UnstableApi
final class ReelsStartupCacheEvictor implements CacheEvictor {
  private final long maxBytes;
  /**
   * Ordered by last touch time, oldest first. The span's natural order breaks ties, so the set
   * does not treat two spans touched at the same instant as duplicates.
   */
  private final TreeSet<CacheSpan> spans =
      new TreeSet<>(
          Comparator.comparingLong(ReelsStartupCacheEvictor::lastTouch)
              .thenComparing(Comparator.naturalOrder()));
  /**
   * Insertion order is age order: retain removes a key before putting it back, so a refreshed
   * startup moves to the end, and trimming in retain starts from the front.
   */
  private final Map<String, Startup> startups = new LinkedHashMap<>();
  private final TreeSet<CacheSpan> protectedSpans = new TreeSet<>();
  private final Set<String> sessionResources = new HashSet<>();
  private long bytes;
  private long sessionBytes;

  public ReelsStartupCacheEvictor(long maxBytes) {
    this.maxBytes = maxBytes;
  }

  @Override
  public void onCacheInitialized() {}

  @Override
  public boolean requiresCacheSpanTouches() {
    return true;
  }

  @Override
  public void onStartFile(Cache cache, String key, long position, long length) {
    if (length == C.LENGTH_UNSET) {
      return;
    }
    // Session resources don't count against the budget, so they reserve no room; any other file
    // frees its declared length in advance.
    evict(cache, isPlaybackResource(key) ? 0 : length);
  }

  @Override
  public void onSpanAdded(Cache cache, CacheSpan span) {
    // Bytes are counted only when the span is new to the set, so a repeated callback does not
    // count it twice.
    if (spans.add(span)) {
      bytes += span.length;
      if (isPlaybackResource(span.key)) {
        sessionBytes += span.length;
      }
    }
    evict(cache, 0);
  }

  @Override
  public void onSpanRemoved(Cache cache, CacheSpan span) {
    if (spans.remove(span)) {
      bytes -= span.length;
      if (isPlaybackResource(span.key)) {
        sessionBytes -= span.length;
      }
    }
    if (protectedSpans.contains(span)) {
      // When a protected span disappears, every startup that contained it is dropped, and
      // protection is then recomputed from the remaining startups.
      startups.values().removeIf(startup -> startup.spans.contains(span));
      rebuildProtection();
    }
  }

  @Override
  public void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan) {
    // Only moves the span within the LRU order.
    spans.remove(oldSpan);
    spans.add(newSpan);
  }

  /** Protects the given spans as the startup data of {@code key}, within the startup budgets. */
  public void retain(String key, List<CacheSpan> first, List<CacheSpan> second, boolean playing) {
    if (first.isEmpty() && second.isEmpty()) {
      return;
    }
    Startup existing = startups.get(key);
    if (!playing && existing != null && existing.viewed) {
      // A viewed startup is not replaced by an unviewed one.
      return;
    }
    TreeSet<CacheSpan> started = new TreeSet<>(first);
    started.addAll(second);
    // One item may protect at most a tenth of the cache; fall back to either list alone.
    long startupBudget = maxBytes / 10;
    if (bytesOf(started) > startupBudget) {
      started = new TreeSet<>(second);
      if (started.isEmpty() || bytesOf(started) > startupBudget) {
        started = new TreeSet<>(first);
      }
      if (started.isEmpty() || bytesOf(started) > startupBudget) {
        return;
      }
    }
    startups.remove(key);
    startups.put(key, new Startup(started, playing));
    while (true) {
      rebuildProtection();
      // Trimming goes on until at most 48 startups remain and protected bytes are at most two
      // thirds of maxBytes.
      boolean protectionExceeded = bytesOf(protectedSpans) > maxBytes * 2 / 3;
      if (startups.size() <= 48 && !protectionExceeded) {
        return;
      }
      long successorBytes = 0;
      for (Startup startup : startups.values()) {
        if (!startup.viewed) {
          successorBytes += bytesOf(startup.spans);
        }
      }
      // Example: with maxBytes of 600 MiB, protection at 420 MiB exceeds 400 MiB. If unviewed
      // startups hold at most 150 MiB, the oldest viewed startup is removed; otherwise the oldest
      // unviewed one goes, or the oldest overall when no entry matches.
      boolean removePlaying = protectionExceeded && successorBytes <= maxBytes / 4;
      String victim = startups.keySet().iterator().next();
      for (Map.Entry<String, Startup> candidate : startups.entrySet()) {
        if (candidate.getValue().viewed == removePlaying) {
          victim = candidate.getKey();
          break;
        }
      }
      startups.remove(victim);
    }
  }

  /** Excludes the resource's spans from eviction and from the cache size budget. */
  public void retainPlaybackResource(Cache cache, String resource) {
    // Bytes already cached for the resource are added once; spans added later are counted in
    // onSpanAdded.
    if (sessionResources.add(resource)) {
      sessionBytes += bytesOf(cache.getCachedSpans(resource));
    }
  }

  public void retain(String key, List<CacheSpan> spans, boolean playing) {
    retain(key, spans, Collections.emptyList(), playing);
  }

  public boolean isPlaybackResource(String resource) {
    return sessionResources.contains(resource);
  }

  private void evict(Cache cache, long addedBytes) {
    // Example: maxBytes 100, bytes 120 and sessionBytes 30 leave 90 counted bytes, so nothing is
    // evicted unless addedBytes exceeds 10.
    while (bytes - sessionBytes > maxBytes - addedBytes && !spans.isEmpty()) {
      CacheSpan candidate = null;
      // Walks the spans oldest first. The first non-session span is kept as a fallback, and the
      // first one that is also unprotected replaces it and ends the scan.
      for (CacheSpan span : spans) {
        if (isPlaybackResource(span.key)) {
          continue;
        }
        if (candidate == null) {
          candidate = span;
        }
        if (!protectedSpans.contains(span)) {
          candidate = span;
          break;
        }
      }
      if (candidate == null) {
        return;
      }
      long before = bytes;
      cache.removeSpan(candidate);
      // removeSpan is expected to report back through onSpanRemoved and lower bytes; if it did
      // not, the loop stops rather than retry the same span.
      if (bytes >= before) {
        return;
      }
    }
  }

  private static long bytesOf(Iterable<CacheSpan> items) {
    long total = 0;
    for (CacheSpan span : items) {
      total += span.length;
    }
    return total;
  }

  private static long lastTouch(CacheSpan span) {
    return span.lastTouchTimestamp;
  }

  private void rebuildProtection() {
    protectedSpans.clear();
    for (Startup startup : startups.values()) {
      protectedSpans.addAll(startup.spans);
    }
  }

  public static final class Startup {
    final TreeSet<CacheSpan> spans;
    final boolean viewed;

    public Startup(TreeSet<CacheSpan> spans, boolean viewed) {
      this.spans = spans;
      this.viewed = viewed;
    }
  }
}

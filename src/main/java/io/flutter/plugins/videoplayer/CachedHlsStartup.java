/*
 * Decides whether an HLS stream can start at a given position from cached data alone, and steers
 * the player toward a chosen rendition. find reads the cached manifest and walks contiguous cached
 * segments through cachedThrough. It does this for a media playlist, or for up to six variant
 * playlists, and returns a plan map built by plan, optionally collecting the cache spans it relied
 * on. Options holds a start request parsed from a comma string. playlistFactory installs a parser
 * that hands each parsed multivariant playlist to startWithRendition, which stores the chosen
 * format in Options.preferredFormat for prefers to read later.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParserFactory;
import androidx.media3.exoplayer.upstream.ParsingLoadable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@UnstableApi
final class CachedHlsStartup {
  /**
   * Upper bound of 24 hours in milliseconds, used for positions and for cached_until_ms in a plan.
   */
  private static final long MAX_POSITION_MS = 24L * 60L * 60L * 1000L;
  /**
   * Buffer verified past the start when cache spans are being collected and session playback is
   * off; without spans the larger MAX_CHECKED_START_BUFFER_US target applies instead.
   */
  static final long PREFETCH_START_BUFFER_US = 3_000_000L;
  private static final long MAX_CHECKED_START_BUFFER_US = 6_000_000L;
  private static final int MAX_PLAYED_SEGMENTS_TO_CHECK = 128;
  private static final int MAX_VARIANTS_TO_CHECK = 6;
  /**
   * Minimum verified media past the start position before a plan is issued; Options.parse also
   * requires any nonzero cachedUntilMs to cover it.
   */
  private static final long STARTUP_READY_US = 1_250_000L;
  /**
   * A nonzero start closer than this to the playlist end is refused by cachedThrough.
   */
  private static final long RESTART_NEAR_END_US = 2_000_000L;

  private CachedHlsStartup() {}

  public static HlsMultivariantPlaylist startPlaylist(
      HlsMultivariantPlaylist playlist, Options options, int minSide, int maxSide) {
    return startWithRendition(playlist, options, minSide, maxSide);
  }

  /**
   * A segment counts only when it has no gap tag, no DRM init data and no full-segment key URI,
   * and NativeMediaCache.cachedRange reports its resolved URL and byte range as cached; spans is
   * passed to that call as given.
   */
  private static boolean cached(
      Context context, URI playlistUri, HlsMediaPlaylist.Segment segment, List<CacheSpan> spans) {
    return !segment.hasGapTag
        && segment.drmInitData == null
        && segment.fullSegmentEncryptionKeyUri == null
        && NativeMediaCache.cachedRange(
            context,
            playlistUri.resolve(segment.url).toString(),
            segment.byteRangeOffset,
            segment.byteRangeLength,
            spans);
  }

  /**
   * Returns the end time in microseconds of the last contiguous cached segment from startUs,
   * startUs itself when the first needed segment is missing, or -1 when the playlist cannot serve
   * as a cached start.
   */
  private static long cachedThrough(
      Context context,
      URI playlistUri,
      HlsMediaPlaylist playlist,
      long startUs,
      List<CacheSpan> spans,
      boolean sessionPlayback) {
    // Live playlists without an end tag are refused; a nonzero start also needs independent
    // segments and at least RESTART_NEAR_END_US of media remaining.
    if (!playlist.hasEndTag
        || startUs > 0L && !playlist.hasIndependentSegments
        || startUs > 0L && playlist.durationUs - startUs < RESTART_NEAR_END_US) {
      return -1L;
    }
    long previousEndUs = startUs;
    int checkedSegments = 0;
    // Example: start 10 s, no spans, 4 s segments at 8, 12 and 16 s; [8,12) and [12,16) verify, 16
    // - 10 reaches the 6 s target, and 16 s is returned.
    long bufferTargetUs = spans == null ? MAX_CHECKED_START_BUFFER_US : PREFETCH_START_BUFFER_US;
    for (HlsMediaPlaylist.Segment segment : playlist.segments) {
      long endUs = segment.relativeStartTimeUs + segment.durationUs;
      // Segments ending at or before the start are skipped without any cache check.
      if (endUs <= startUs) {
        continue;
      }
      // A segment starting after the previous verified end would leave a hole, so verification
      // stops at that end.
      boolean joins = segment.relativeStartTimeUs <= previousEndUs;
      // Spans go to a per-segment list first, so a segment whose initialization segment is missing
      // adds nothing to the caller's list.
      List<CacheSpan> segmentSpans = spans == null ? null : new ArrayList<>();
      if (!joins || !cached(context, playlistUri, segment, segmentSpans)) {
        return previousEndUs;
      }
      HlsMediaPlaylist.Segment initializationSegment = segment.initializationSegment;
      if (initializationSegment != null
          && !cached(context, playlistUri, initializationSegment, segmentSpans)) {
        return previousEndUs;
      }
      if (spans != null) {
        spans.addAll(segmentSpans);
      }
      previousEndUs = endUs;
      // Walk at most a bounded number of segments; without session playback, stop once the
      // target buffer is verified.
      if (++checkedSegments >= MAX_PLAYED_SEGMENTS_TO_CHECK
          || (!sessionPlayback && endUs - startUs >= bufferTargetUs)) {
        break;
      }
    }
    return previousEndUs;
  }

  /**
   * Shortcut that assumes a memory-constrained device and collects no spans, which also lets
   * session playback be consulted.
   */
  public static Map<String, Object> find(Context context, String uri, long positionMs, int minSide) {
    return find(context, uri, positionMs, minSide, true, null);
  }

  /**
   * Long arithmetic keeps width times height from overflowing int.
   */
  private static long pixels(Format format) {
    return (long) format.width * format.height;
  }

  /**
   * minSide is compared with height only, while maxSide bounds the longer side; zero or negative
   * dimensions are never supported.
   */
  private static boolean supported(Format format, int minSide, int maxSide) {
    return format.width > 0
        && format.height > 0
        && format.height >= minSide
        && Math.max(format.width, format.height) <= maxSide;
  }

  /**
   * Builds the start plan map; variantIndex -1 and a 0x0 size mean no particular rendition, and
   * cached_until_ms is clamped to MAX_POSITION_MS.
   */
  public static Map<String, Object> plan(
      String uri, long positionMs, int width, int height, long verifiedThroughMs, int variantIndex) {
    HashMap<String, Object> plan = new HashMap<>(6);
    plan.put("uri", uri);
    plan.put("position_ms", positionMs);
    plan.put("width", width);
    plan.put("height", height);
    plan.put("cached_until_ms", Math.min(verifiedThroughMs, MAX_POSITION_MS));
    plan.put("variant_index", variantIndex);
    return plan;
  }

  /**
   * Picks the start rendition and moves it to the front of the variant list; the input playlist is
   * returned unchanged when nothing qualifies or the pick is already first.
   */
  private static HlsMultivariantPlaylist startWithRendition(
      HlsMultivariantPlaylist playlist, Options options, int minSide, int maxSide) {
    HlsMultivariantPlaylist.Variant best = null;
    int focusedVariantIndex = options.variantIndex;
    // A persisted focused rendition is used when it still matches and is supported.
    if (focusedVariantIndex >= 0 && focusedVariantIndex < playlist.variants.size()) {
      HlsMultivariantPlaylist.Variant focused = playlist.variants.get(focusedVariantIndex);
      if (options.matches(focused.format)
          && supported(focused.format, minSide, maxSide)
          && focused.audioGroupId == null) {
        best = focused;
      }
    }
    if (best == null) {
      for (HlsMultivariantPlaylist.Variant variant : playlist.variants) {
        Format format = variant.format;
        // Variants tied to a separate audio group are never chosen.
        if (!supported(format, minSide, maxSide) || variant.audioGroupId != null) {
          continue;
        }
        // An exact match wins; otherwise keep the smallest supported rendition.
        if (options.matches(format)) {
          best = variant;
          break;
        }
        // Only a strictly smaller pixel count replaces the pick, so ties keep the earlier variant.
        if (best == null || pixels(format) < pixels(best.format)) best = variant;
      }
    }
    if (best == null) return playlist;
    // Remember the chosen rendition for later format preference checks.
    String mode = options.matches(best.format) ? "HLS_CACHED_START" : "HLS_START_RENDITION";
    options.preferredFormat = best.format;
    Log.d(
        "KC_NATIVE_CACHE",
        mode
            + " position_ms="
            + options.positionMs
            + " quality="
            + Math.min(best.format.width, best.format.height));
    if (best == playlist.variants.get(0)) return playlist;
    // The list is copied so the parsed playlist keeps its order; every other field passes through
    // unchanged.
    ArrayList<HlsMultivariantPlaylist.Variant> copy = new ArrayList<>(playlist.variants);
    copy.remove(best);
    copy.add(0, best);
    return new HlsMultivariantPlaylist(
        playlist.baseUri,
        playlist.tags,
        copy,
        playlist.videos,
        playlist.audios,
        playlist.subtitles,
        playlist.closedCaptions,
        playlist.muxedAudioFormat,
        playlist.muxedCaptionFormats,
        playlist.hasIndependentSegments,
        playlist.variableDefinitions,
        playlist.sessionKeyDrmInitData);
  }

  /**
   * Parses a manifest body stored by NativeMediaCache; returns null when there is no entry or its
   * body is not a String, and callers treat that as uncached.
   */
  private static HlsPlaylist read(Context context, URI uri, HlsPlaylistParser parser)
      throws IOException {
    Map<String, Object> entry = NativeMediaCache.readCachedManifest(context, uri.toString());
    if (entry == null || !(entry.get("body") instanceof String)) return null;
    return parser.parse(
        Uri.parse(uri.toString()),
        new ByteArrayInputStream(((String) entry.get("body")).getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Returns a start plan when cached data covers at least STARTUP_READY_US past positionMs, else
   * null. When spans is non-null, every span the plan relies on, including the manifests' own, is
   * added to it, and session playback is not consulted.
   */
  public static Map<String, Object> find(
      Context context,
      String uri,
      long positionMs,
      int minSide,
      boolean memoryConstrained,
      List<CacheSpan> spans) {
    // minSide above 2160, or a position outside 0 to 24 hours, gives no plan.
    if (positionMs < 0L
        || positionMs > MAX_POSITION_MS
        || minSide < 0
        || minSide > 2160) {
      return null;
    }
    try {
      URI parsed = URI.create(uri);
      if (!NativeMediaCachePolicy.isCacheableUri(parsed)) return null;
      HlsPlaylistParser parser = new HlsPlaylistParser();
      HlsPlaylist playlist = read(context, parsed, parser);
      long positionUs = positionMs * 1_000L;
      // Session playback makes cachedThrough walk up to the segment cap instead of stopping at the
      // buffer target, and makes the variant choice favour the longest cached run.
      boolean sessionPlayback =
          spans == null && NativeMediaCache.hasSessionPlayback(context, uri);
      if (playlist instanceof HlsMediaPlaylist) {
        long verifiedThroughUs =
            cachedThrough(
                context,
                parsed,
                (HlsMediaPlaylist) playlist,
                positionUs,
                spans,
                sessionPlayback);
        // Example: positionMs 10000 needs verification through at least 11,250,000 us.
        if (verifiedThroughUs < positionUs + STARTUP_READY_US) return null;
        // The media playlist's own bytes must also be cached before the plan is returned.
        if (spans != null && !NativeMediaCache.cachedRange(context, uri, 0, C.LENGTH_UNSET, spans)) return null;
        return plan(uri, positionMs, 0, 0, verifiedThroughUs / 1_000L, -1);
      }
      if (!(playlist instanceof HlsMultivariantPlaylist)) return null;
      HlsMultivariantPlaylist master = (HlsMultivariantPlaylist) playlist;
      // Variants whose longer side exceeds this ceiling are skipped.
      int qualityCeiling =
          ReelsPlayerPolicy.automaticMaximumVideoSide(context, memoryConstrained, minSide);
      HlsMultivariantPlaylist.Variant best = null;
      List<CacheSpan> bestSpans = null;
      long bestVerifiedThroughUs = 0L;
      long bestPixels = 0L;
      int bestVariantIndex = -1;
      // Only the first MAX_VARIANTS_TO_CHECK variants are considered, matching the variant index
      // bound in Options.parse.
      for (int variantIndex = 0;
          variantIndex < Math.min(master.variants.size(), MAX_VARIANTS_TO_CHECK);
          variantIndex++) {
        HlsMultivariantPlaylist.Variant variant = master.variants.get(variantIndex);
        // Without session playback, a variant no smaller than the current pick is skipped before
        // its playlist is read, so the result is the smallest ready variant.
        if (variant.audioGroupId != null
            || !supported(variant.format, minSide, qualityCeiling)
            || (!sessionPlayback && best != null && pixels(variant.format) >= pixels(best.format))) {
          continue;
        }
        URI renditionUri = URI.create(variant.url.toString());
        // A rendition whose playlist is not cached reads as null and scores -1, which never passes
        // the readiness test.
        HlsPlaylist renditionPlaylist =
            read(context, renditionUri, new HlsPlaylistParser(master, null));
        List<CacheSpan> renditionSpans = spans == null ? null : new ArrayList<>();
        long renditionVerifiedThroughUs =
            renditionPlaylist instanceof HlsMediaPlaylist
                ? cachedThrough(
                    context,
                    renditionUri,
                    (HlsMediaPlaylist) renditionPlaylist,
                    positionUs,
                    renditionSpans,
                    sessionPlayback)
                : -1L;
        // With session playback the longer verified run wins and pixels break ties; spans are kept
        // only if the rendition playlist itself is cached.
        if (renditionVerifiedThroughUs >= positionUs + STARTUP_READY_US
            && (!sessionPlayback
                || best == null
                || renditionVerifiedThroughUs > bestVerifiedThroughUs
                || renditionVerifiedThroughUs == bestVerifiedThroughUs
                    && pixels(variant.format) > bestPixels)
            && (renditionSpans == null
                || NativeMediaCache.cachedRange(
                    context, renditionUri.toString(), 0, C.LENGTH_UNSET, renditionSpans))) {
          best = variant;
          bestSpans = renditionSpans;
          bestPixels = pixels(variant.format);
          bestVerifiedThroughUs = renditionVerifiedThroughUs;
          bestVariantIndex = variantIndex;
        }
      }
      if (best == null) return null;
      // The master manifest must be cached too before the winning rendition's spans are handed to
      // the caller.
      if (spans != null) {
        if (!NativeMediaCache.cachedRange(context, uri, 0, C.LENGTH_UNSET, spans)) return null;
        spans.addAll(bestSpans);
      }
      return plan(
          uri, positionMs,
          best.format.width,
          best.format.height,
          bestVerifiedThroughUs / 1_000L,
          bestVariantIndex);
    } catch (IOException | RuntimeException ignored) {
      // Any parse or cache failure means there is no cached start plan.
      return null;
    }
  }

  /**
   * The default parser passes each multivariant playlist through startPlaylist so the startup
   * choice applies, and returns media playlists as parsed; the parser built with a master and
   * previous playlist is a plain HlsPlaylistParser.
   */
  public static HlsPlaylistParserFactory playlistFactory(Options startup, int minSide, int maxSide) {
    return new HlsPlaylistParserFactory() {
      @Override
      public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser() {
        HlsPlaylistParser parser = new HlsPlaylistParser();
        return (uri, stream) -> {
          HlsPlaylist playlist = parser.parse(uri, stream);
          return playlist instanceof HlsMultivariantPlaylist
              ? startPlaylist((HlsMultivariantPlaylist) playlist, startup, minSide, maxSide)
              : playlist;
        };
      }

      @Override
      public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser(
          HlsMultivariantPlaylist master, HlsMediaPlaylist previous) {
        return new HlsPlaylistParser(master, previous);
      }
    };
  }

  /**
   * Startup request: position and requested size, plus an optional cached-until time and variant
   * index; preferredFormat and firstFrameRendered are volatile, so a write on one thread is seen
   * by readers on another.
   */
  public static final class Options {
    final long positionMs;
    final int width;
    final int height;
    final long cachedUntilMs;
    final int variantIndex;
    volatile Format preferredFormat;
    volatile boolean firstFrameRendered;

    /**
     * Size-only request with no verified cache and no focused variant.
     */
    public Options(long positionMs, int width, int height) {
      this(positionMs, width, height, 0L, -1);
    }

    public Options(
        long positionMs, int width, int height, long cachedUntilMs, int variantIndex) {
      this.positionMs = positionMs;
      this.width = width;
      this.height = height;
      this.cachedUntilMs = cachedUntilMs;
      this.variantIndex = variantIndex;
    }

    /**
     * Accepts 3 or 5 comma-separated integers; split with limit -1 keeps empty trailing fields, so
     * "1,2,3," has four parts and is refused. Example: "5000,720,1280,6250,2" passes since 6250 >=
     * 5000 + 1250, while 6000 in that place is refused.
     */
    public static Options parse(String value) {
      if (value == null) return null;
      String[] parts = value.split(",", -1);
      if (parts.length != 3 && parts.length != 5) return null;
      try {
        long positionMs = Long.parseLong(parts[0]);
        int width = Integer.parseInt(parts[1]);
        int height = Integer.parseInt(parts[2]);
        long cachedUntilMs = parts.length == 5 ? Long.parseLong(parts[3]) : 0L;
        int variantIndex = parts.length == 5 ? Integer.parseInt(parts[4]) : -1;
        // Width and height must both be zero or both set, and a focused variant needs a size.
        if (positionMs < 0L || positionMs > MAX_POSITION_MS
            || width < 0 || height < 0 || width > 4096 || height > 4096
            || (width == 0) != (height == 0)
            || cachedUntilMs < 0L || cachedUntilMs > MAX_POSITION_MS
            || cachedUntilMs != 0L && cachedUntilMs < positionMs + STARTUP_READY_US / 1_000L
            || variantIndex < -1 || variantIndex >= MAX_VARIANTS_TO_CHECK
            || variantIndex >= 0 && width == 0) return null;
        return new Options(positionMs, width, height, cachedUntilMs, variantIndex);
      } catch (NumberFormatException ignored) {
        return null;
      }
    }

    public boolean matches(Format format) {
      // A 0x0 request never matches any format.
      return width > 0 && format.width == width && format.height == height;
    }

    public boolean prefers(Format format) {
      // The volatile field is read once so both comparisons use the same format.
      Format preferred = preferredFormat;
      return preferred != null
          && format.width == preferred.width
          && format.height == preferred.height;
    }

    /**
     * cachedUntilMs is multiplied by 1000 to compare it with the microsecond media position.
     */
    public boolean allowsAdaptiveSwitch(long mediaPositionUs) {
      // Switching waits for the first rendered frame and, when cached bytes were verified,
      // for playback to reach the verified end.
      return firstFrameRendered
          && (!hasVerifiedBytes() || mediaPositionUs >= cachedUntilMs * 1_000L);
    }

    /**
     * False for the default cachedUntilMs of 0 and for any value not past positionMs.
     */
    public boolean hasVerifiedBytes() {
      return cachedUntilMs > positionMs;
    }
  }
}

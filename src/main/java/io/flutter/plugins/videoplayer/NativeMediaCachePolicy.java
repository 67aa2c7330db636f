/*
 * Reads control headers that a caller attaches to a media request and decides whether that request
 * goes through the native media cache. Flags are matched by case-insensitive header name.
 * shouldUseCache needs both the opt-in flag and a URI that passes the host and path checks.
 * strippedHeaders removes every control header so that none is forwarded with the real request.
 */
package io.flutter.plugins.videoplayer;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class NativeMediaCachePolicy {
  static final String OPT_IN_HEADER = "X-KC-Native-Media-Cache";
  static final String BOUNDED_BUFFER_HEADER = "X-KC-Reels-Short-Buffer";
  static final String ADAPTIVE_FLOOR_HEADER = "X-KC-Reels-Adaptive-Floor";
  static final String MEMORY_CONSTRAINED_HEADER = "X-KC-Reels-Memory-Constrained";
  static final String CACHED_START_HEADER = "X-KC-Reels-Cached-Start";
  static final String EXACT_VIDEO_SIZE_HEADER = "X-KC-Reels-Exact-Video-Size";
  private static final String OPT_IN_VALUE = "1";

  private NativeMediaCachePolicy() {}

  /**
   * True for the first header whose name matches and whose trimmed value is "1", so " 1 " counts
   * but "true" or "01" do not; an empty map gives false.
   */
  public static boolean hasOptIn(Map<String, String> headers) {
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      String value = entry.getValue();
      if (OPT_IN_HEADER.equalsIgnoreCase(entry.getKey())
          && value != null
          && OPT_IN_VALUE.equals(value.trim())) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasBoundedBufferOptIn(Map<String, String> headers) {
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      String value = entry.getValue();
      if (BOUNDED_BUFFER_HEADER.equalsIgnoreCase(entry.getKey())
          && value != null
          && OPT_IN_VALUE.equals(value.trim())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds a new map and leaves the input untouched; all six control headers are dropped by
   * case-insensitive name, and the other entries keep their iteration order, null values included.
   */
  public static Map<String, String> strippedHeaders(Map<String, String> headers) {
    Map<String, String> stripped = new LinkedHashMap<>();
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      if (OPT_IN_HEADER.equalsIgnoreCase(entry.getKey())
          || BOUNDED_BUFFER_HEADER.equalsIgnoreCase(entry.getKey())
          || ADAPTIVE_FLOOR_HEADER.equalsIgnoreCase(entry.getKey())
          || MEMORY_CONSTRAINED_HEADER.equalsIgnoreCase(entry.getKey())
          || CACHED_START_HEADER.equalsIgnoreCase(entry.getKey())
          || EXACT_VIDEO_SIZE_HEADER.equalsIgnoreCase(entry.getKey())) {
        continue;
      }
      stripped.put(entry.getKey(), entry.getValue());
    }
    return stripped;
  }

  /**
   * Only https URIs with a host pass. Host and path are lowercased first, so the path checks below
   * also catch "/API/" or ".PHP".
   */
  public static boolean isCacheableUri(URI uri) {
    if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) {
      return false;
    }
    String host = uri.getHost();
    if (host == null) {
      return false;
    }
    host = host.toLowerCase(Locale.ROOT);
    String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
    // Paths under the r2 prefix on this one host are accepted even though the host is not in the
    // media host list; "/r2x" does not count, because the prefix must end the path or be followed
    // by a slash.
    boolean originR2Path =
        host.equals("app.mediaorigin.example") && (path.equals("/r2") || path.startsWith("/r2/"));
    if (!isAllowedMediaHost(host) && !originR2Path) {
      return false;
    }
    if (path.contains(".php")
        || path.contains("extractor")
        || path.contains("secure_stream")
        || path.contains("secure-stream")) {
      return false;
    }
    // Rejects a path with a whole segment equal to "api", such as "/v/api/clip.mp4", while
    // "/apis/clip.mp4" passes.
    for (String segment : path.split("/")) {
      if ("api".equals(segment)) {
        return false;
      }
    }
    return true;
  }

  private static boolean isAllowedMediaHost(String host) {
    return isExactOrSubdomain(host, "videodelivery.net")
        || isExactOrSubdomain(host, "cloudflarestream.com")
        || host.equals("media.mediaorigin.example")
        || host.endsWith(".r2.dev")
        || host.endsWith(".cloudflarestorage.com");
  }

  /**
   * The dot boundary stops a lookalike such as "notexample.com" from matching "example.com", while
   * "cdn.example.com" does match.
   */
  private static boolean isExactOrSubdomain(String host, String domain) {
    return host.equals(domain) || host.endsWith("." + domain);
  }

  /**
   * Returns the first matching value that parses as a positive int after trimming, so " 720 "
   * gives 720. Zero, negative or non-numeric values are skipped, so a later duplicate header can
   * still supply the floor; 0 means no floor.
   */
  public static int adaptiveFloorHeight(Map<String, String> headers) {
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      if (!ADAPTIVE_FLOOR_HEADER.equalsIgnoreCase(entry.getKey()) || entry.getValue() == null) {
        continue;
      }
      try {
        int value = Integer.parseInt(entry.getValue().trim());
        if (value > 0) {
          return value;
        }
      } catch (NumberFormatException ignored) {
      }
    }
    return 0;
  }

  /**
   * Unlike hasOptIn, the value must be exactly "1", with no trimming.
   */
  private static boolean isMemoryConstrainedEntry(Map.Entry<String, String> entry) {
    return MEMORY_CONSTRAINED_HEADER.equalsIgnoreCase(entry.getKey())
        && "1".equals(entry.getValue());
  }

  public static boolean memoryConstrained(Map<String, String> headers) {
    return headers.entrySet().stream().anyMatch(NativeMediaCachePolicy::isMemoryConstrainedEntry);
  }

  private static boolean isExactVideoSizeEntry(Map.Entry<String, String> entry) {
    return EXACT_VIDEO_SIZE_HEADER.equalsIgnoreCase(entry.getKey())
        && "1".equals(entry.getValue());
  }

  public static boolean exactVideoSize(Map<String, String> headers) {
    return headers.entrySet().stream().anyMatch(NativeMediaCachePolicy::isExactVideoSizeEntry);
  }

  /**
   * The header check runs first, so a request without opt-in never inspects the URI.
   */
  public static boolean shouldUseCache(URI uri, Map<String, String> headers) {
    return hasOptIn(headers) && isCacheableUri(uri);
  }
}

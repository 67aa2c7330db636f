/*
 * Provides a process-wide Media3 disk cache for video playback and the data sources that read and
 * fill it. The cache is created lazily in a new per-session directory under the app cache
 * directory, with a byte budget chosen from free disk space and device memory, and directories
 * left by earlier sessions are deleted in the background. wrap returns a factory of
 * RoutingDataSource instances: cacheable URIs go through a CacheDataSource whose upstream is
 * wrapped in RedirectGuardDataSource and whose writes pass through AvailableSpaceSink, with a
 * fallback to the plain upstream when a redirect or cache error occurs. Static query helpers
 * inspect cached bytes, while retainReelStart and PlaybackReads pass spans and resources to
 * ReelsStartupCacheEvictor, which SimpleCache uses as its evictor. startupEvictor stays null until
 * getOrCreate has run once.
 */
package io.flutter.plugins.videoplayer;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.media3.common.C;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSink;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.PlaceholderDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

@Keep
@UnstableApi
public final class NativeMediaCache {
  public static DataSource createRoutingDataSource(DataSource.Factory upstreamFactory, DataSource.Factory cacheFactory, PlaybackReads reads) { return new RoutingDataSource(upstreamFactory, cacheFactory, reads); }
  public static DataSink createAvailableSpaceSink(File root, DataSink.Factory delegateFactory) { return new AvailableSpaceSink(root, delegateFactory); }
  /**
   * Each session directory is this prefix plus a random UUID; isNativeMediaDirectory matches both
   * the bare name and prefixed names, so all of them count as stale on the next start.
   */
  private static final String CACHE_DIRECTORY_NAME = "kc_native_media";
  private static final String SESSION_DIRECTORY_PREFIX = CACHE_DIRECTORY_NAME + "_session_";
  private static final long MIB = 1024L * 1024L;
  static final long MAX_CACHE_BYTES = 64L * MIB;
  /**
   * Fallback prefix length, 512 KiB, that retainReelStart keeps for a progressive file when no
   * parsed MP4 startup is found.
   */
  private static final long PROGRESSIVE_START_BYTES = 512L * 1024L;

  /**
   * Both statics are assigned together inside the class-synchronized getOrCreate and are never
   * reset.
   */
  private static SimpleCache simpleCache;
  private static ReelsStartupCacheEvictor startupEvictor;

  /**
   * Picks a tier from free disk first, then memory. For example, 300 MiB free gives 16 MiB; 1 GiB
   * free on a device with 2 GiB total RAM gives 24 MiB. A totalMem of 0 is not treated as low
   * memory.
   */
  private static long cacheBudget(Context context) {
    long availableBytes = context.getCacheDir().getUsableSpace();
    if (availableBytes < 128L * MIB) return 8L * MIB;
    if (availableBytes < 512L * MIB) return 16L * MIB;
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager == null) return MAX_CACHE_BYTES;
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(memoryInfo);
    if (activityManager.isLowRamDevice() || (memoryInfo.totalMem > 0 && memoryInfo.totalMem < 3L * 1024L * MIB)) return 24L * MIB;
    return MAX_CACHE_BYTES;
  }

  /**
   * The placeholder upstream makes reads of uncached data fail instead of touching the network,
   * and the null sink factory disables writing.
   */
  public static DataSource cacheReadOnly(Context context) {
    return new CacheDataSource.Factory().setCache(getOrCreate(context)).setUpstreamDataSourceFactory(PlaceholderDataSource.FACTORY).setCacheWriteDataSinkFactory(null).createDataSource();
  }

  public static long cachedContentLength(Context context, String uri) {
    // Returns C.LENGTH_UNSET both for non-cacheable URIs and when no content length was recorded
    // for this key.
    if (!isCacheable(Uri.parse(uri))) return C.LENGTH_UNSET;
    return ContentMetadata.getContentLength(getOrCreate(context).getContentMetadata(uri));
  }

  public static long cachedPrefixBytes(Context context, String uri, long maxBytes) {
    // getCachedLength reports a hole at the start as a negative value, so clamping to 0 means no
    // prefix is cached.
    return Math.max(0, getOrCreate(context).getCachedLength(uri, 0, maxBytes));
  }

  /**
   * Returns true only when every byte of the range is cached. A length of C.LENGTH_UNSET means up
   * to the recorded content length, and an unknown content length makes the computed length
   * negative, so the result is false. Spans overlapping the range are appended in position order,
   * and the loop stops at the first span that starts past the end. For position 100 and length 50,
   * a span at 80 of length 30 is added and a span at 150 ends the loop. Holding the cache monitor
   * keeps the check and the span listing consistent with other code that locks the cache.
   */
  public static boolean cachedRange(Context context, String uri, long position, long length, List<CacheSpan> spans) {
    if (position < 0 || !isCacheable(Uri.parse(uri))) return false;
    SimpleCache cache = getOrCreate(context);
    synchronized (cache) {
      if (length == C.LENGTH_UNSET) length = ContentMetadata.getContentLength(cache.getContentMetadata(uri)) - position;
      if (length <= 0 || length > Long.MAX_VALUE - position || !cache.isCached(uri, position, length)) return false;
      if (spans != null) for (CacheSpan span : cache.getCachedSpans(uri)) {
        if (span.position >= position + length) break;
        if (span.position + span.length > position) spans.add(span);
      }
      return true;
    }
  }

  /**
   * Uses the same 512 MiB free-space threshold as the top tier of cacheBudget.
   */
  public static boolean canPrefetch(Context context) {
    return context.getCacheDir().getUsableSpace() >= 512L * MIB;
  }

  /**
   * Every upstream source gets its own redirect guard. Disk writes go in 512 KiB fragments through
   * AvailableSpaceSink. FLAG_IGNORE_CACHE_ON_ERROR makes a CacheDataSource bypass the cache for
   * the rest of a request after a cache read error.
   */
  public static CacheDataSource.Factory createCacheDataSourceFactory(Context context, DataSource.Factory upstream) {
    DataSource.Factory safeUpstream = () -> new RedirectGuardDataSource(upstream.createDataSource());
    SimpleCache cache = getOrCreate(context);
    CacheDataSink.Factory diskSinkFactory = new CacheDataSink.Factory().setCache(cache).setFragmentSize(512L * 1024L);
    File cacheDir = context.getCacheDir();
    return new CacheDataSource.Factory()
        .setCache(cache)
        .setUpstreamDataSourceFactory(safeUpstream)
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        .setCacheWriteDataSinkFactory(() -> createAvailableSpaceSink(cacheDir, diskSinkFactory));
  }

  /**
   * Returns null when the policy rejects the URL and headers or the URL cannot be parsed, so
   * callers must then use their own factory.
   */
  @Keep
  public static DataSource.Factory sharedPlaybackFactory(Context context, String url, Map<String, String> headers, DataSource.Factory upstream) {
    try {
      if (!NativeMediaCachePolicy.shouldUseCache(new URI(url), headers)) return null;
      Log.d("KC_NATIVE_CACHE", "SHARED_PLAYBACK");
      return wrap(context, upstream);
    } catch (URISyntaxException error) {
      return null;
    }
  }

  /**
   * Converts the Android Uri to java.net.URI for the policy; a null or malformed URI counts as not
   * cacheable.
   */
  private static boolean isCacheable(Uri uri) {
    if (uri == null) return false;
    try {
      return NativeMediaCachePolicy.isCacheableUri(new URI(uri.toString()));
    } catch (URISyntaxException error) {
      return false;
    }
  }

  /**
   * Serves an HLS playlist only from cache: the path must end in .m3u8 and the body must be fully
   * cached, between 1 byte and 256 KiB, and start with #EXTM3U. The size bound also keeps the int
   * cast of length valid. The source string is used directly as the cache key. Any exception
   * yields null rather than propagating.
   */
  public static Map<String, Object> readCachedManifest(Context context, String source) {
    try {
      URI rawUri = new URI(source);
      if (!NativeMediaCachePolicy.isCacheableUri(rawUri)) return null;
      String path = rawUri.getPath();
      if (path == null || !path.toLowerCase(Locale.ROOT).endsWith(".m3u8")) return null;
      SimpleCache cache = getOrCreate(context);
      long length = ContentMetadata.getContentLength(cache.getContentMetadata(source));
      if (length <= 0 || length > 256L * 1024L || !cache.isCached(source, 0, length)) return null;
      DataSource dataSource = new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(PlaceholderDataSource.FACTORY).setCacheWriteDataSinkFactory(null).createDataSource();
      try { dataSource.open(new DataSpec.Builder().setUri(Uri.parse(source)).setLength(length).build());
        byte[] data = new byte[(int) length];
        // Reads can return fewer bytes than asked, so this loops until the buffer is full. A
        // non-positive result before then means the cached copy is short, and the method gives up.
        for (int offset = 0; offset < data.length; ) {
          int read = dataSource.read(data, offset, data.length - offset);
          if (read <= 0) return null;
          offset += read;
        }
        String body = new String(data, StandardCharsets.UTF_8);
        if (!body.startsWith("#EXTM3U")) return null;
        HashMap<String, Object> result = new HashMap<>();
        result.put("uri", source); result.put("body", body); result.put("bytes", data.length);
        Log.d("KC_NATIVE_CACHE", "MANIFEST_HIT bytes=" + data.length); return result;
      } finally { try { dataSource.close(); } catch (IOException ignored) {} }
    } catch (IOException | RuntimeException | URISyntaxException error) { return null; }
  }

  public static DataSource.Factory wrap(Context context, DataSource.Factory upstream) {
    return wrap(context, upstream, null);
  }

  /**
   * journeyReported belongs to this returned factory, so only the first cache hit among all its
   * sources is logged. Every RoutingDataSource from the factory shares cacheFactory and reads.
   */
  public static DataSource.Factory wrap(Context context, DataSource.Factory upstream, PlaybackReads reads) {
    AtomicBoolean journeyReported = new AtomicBoolean();
    CacheDataSource.Factory cacheFactory = createCacheDataSourceFactory(context, upstream).setEventListener(new CacheDataSource.EventListener() {
      @Override public void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead) {
        if (cachedBytesRead > 0 && journeyReported.compareAndSet(false, true))
          Log.d("KC_NATIVE_CACHE", "PLAYBACK_HIT bytes=" + cachedBytesRead);
      }
      @Override public void onCacheIgnored(int reason) {}
    });
    return () -> createRoutingDataSource(upstream, cacheFactory, reads);
  }

  public static void retainReelStart(Context context, String source, int requestedHeight, boolean hlsLowQuality, boolean retainSecondReel) {
    retainReelStart(context, source, requestedHeight, hlsLowQuality, retainSecondReel, 0L);
  }

  /**
   * Collects the cached spans for the reel start, and optionally for secondPosition, then hands
   * them to the evictor. HLS playlists use CachedHlsStartup. Progressive files use
   * CachedMp4Startup, with a fallback to the first 512 KiB, or the whole file if shorter (a 300
   * KiB file gives 300 KiB). If that prefix is not fully cached, nothing is retained. Other
   * formats return early. RuntimeExceptions are swallowed.
   */
  public static void retainReelStart(Context context, String source, int requestedHeight, boolean hlsLowQuality, boolean retainSecondReel, long secondPosition) {
    Uri uri = Uri.parse(source); String path = uri.getPath(); if (path == null || !isCacheable(uri)) return;
    try {
      List<CacheSpan> first = new ArrayList<>(), second = new ArrayList<>(); SimpleCache cache = getOrCreate(context);
      if (path.toLowerCase(Locale.ROOT).endsWith(".m3u8")) {
        if (CachedHlsStartup.find(context, source, 0, requestedHeight, hlsLowQuality, first) == null) first.clear();
        if (retainSecondReel && secondPosition > 0 && CachedHlsStartup.find(context, source, secondPosition, requestedHeight, hlsLowQuality, second) == null) second.clear();
      } else if (isProgressive(uri)) {
        if (CachedMp4Startup.find(context, source, 0, first) == null) {
          first.clear();
          long length = cachedContentLength(context, source); long bytes = length > 0 ? Math.min(length, PROGRESSIVE_START_BYTES) : PROGRESSIVE_START_BYTES;
          if (!cachedRange(context, source, 0, bytes, first)) return;
        }
        if (retainSecondReel && secondPosition > 0 && CachedMp4Startup.find(context, source, secondPosition, second) == null) second.clear();
      } else return;
      // Spans can be evicted between find and this point, so each list is rechecked under the
      // cache lock. One missing span empties the whole list before it reaches the evictor.
      synchronized (cache) {
        if (!first.stream().allMatch((span) -> cache.isCached(span.key, span.position, span.length))) first.clear();
        if (!second.stream().allMatch((span) -> cache.isCached(span.key, span.position, span.length))) second.clear();
        startupEvictor.retain(source, first, second, retainSecondReel);
      }
    } catch (RuntimeException error) {}
  }

  /**
   * Only progressive URIs without a custom key get FLAG_ALLOW_CACHE_FRAGMENTATION, so the cache
   * may store them as several fragment files.
   */
  public static DataSpec fragmentProgressive(DataSpec spec) {
    return spec.key != null || !isProgressive(spec.uri) ? spec : spec.buildUpon().setFlags(spec.flags | DataSpec.FLAG_ALLOW_CACHE_FRAGMENTATION).build();
  }

  /**
   * Matching is by case-insensitive path extension; the query string is not part of the path.
   */
  public static boolean isProgressive(Uri uri) {
    String path = uri.getPath(); if (path == null) return false;
    String value = path.toLowerCase(Locale.ROOT);
    return value.endsWith(".mp4") || value.endsWith(".m4v") || value.endsWith(".mov") || value.endsWith(".webm");
  }

  /**
   * Stale directories are listed before SimpleCache creates the new session directory, so the
   * current one is never among those deleted. The application context avoids holding a
   * shorter-lived context. The cleanup thread is a daemon, so it does not keep the process alive.
   */
  private static synchronized SimpleCache getOrCreate(Context context) {
    if (simpleCache == null) {
      Context applicationContext = context.getApplicationContext(); File root = applicationContext.getCacheDir();
      File[] stale = root.listFiles(NativeMediaCache::isNativeMediaDirectory); File cacheDirectory = new File(root, SESSION_DIRECTORY_PREFIX + UUID.randomUUID());
      StandaloneDatabaseProvider provider = new StandaloneDatabaseProvider(applicationContext);
      startupEvictor = new ReelsStartupCacheEvictor(cacheBudget(applicationContext));
      simpleCache = new SimpleCache(cacheDirectory, startupEvictor, provider);
      // Caches left by earlier sessions are deleted in the background.
      if (stale != null && stale.length > 0) {
        Thread cleanup = new Thread(() -> deleteCacheFiles(stale, provider), "kc-old-media-cache"); cleanup.setDaemon(true); cleanup.start();
      }
    }
    return simpleCache;
  }

  /**
   * SimpleCache.delete removes each directory's files and its index entries in the given database
   * provider.
   */
  public static void deleteCacheFiles(File[] files, StandaloneDatabaseProvider provider) {
    for(File file:files) SimpleCache.delete(file, provider);
  }

  /**
   * Returns null until some method has called getOrCreate.
   */
  public static ReelsStartupCacheEvictor getStartupEvictor() { return startupEvictor; }
  public static SimpleCache getSimpleCache(Context context) { return getOrCreate(context); }
  public static boolean isCacheableUri(Uri uri) { return isCacheable(uri); }

  /**
   * Locking through getOrCreate also guarantees that startupEvictor exists before it is queried.
   */
  public static boolean hasSessionPlayback(Context context, String uri) {
    synchronized (getOrCreate(context)) {
      return startupEvictor.isPlaybackResource(uri);
    }
  }

  public static boolean isNativeMediaDirectory(File file) {
    return file.isDirectory() && (file.getName().equals(CACHE_DIRECTORY_NAME) || file.getName().startsWith(SESSION_DIRECTORY_PREFIX));
  }

  /**
   * Progressive sources ignore requestedHeight and memoryConstrained. No span list is passed, so
   * only the returned map is produced.
   */
  public static Map<String, Object> findReelStartup(Context context, String source, long positionMs, int requestedHeight, boolean memoryConstrained) {
    Uri uri = Uri.parse(source);
    if (!isCacheable(uri)) return null;
    return isProgressive(uri)
      ? CachedMp4Startup.find(context, source, positionMs, null)
      : CachedHlsStartup.find(context, source, positionMs, requestedHeight, memoryConstrained, null);
  }

  /**
   * Raised by RedirectGuardDataSource and caught in RoutingDataSource.open to fall back to the
   * uncached upstream.
   */
  public static final class UnsafeCacheRedirectException extends IOException {
    public UnsafeCacheRedirectException() { super("Redirect left the native media cache allowlist"); }
  }

  /**
   * Buffers the resources requested before play() and retains them all once play() runs; after
   * that, each request is retained at once. Identity is the DataSpec key, or else the URI string,
   * matching how the cache keys content. The set removes duplicates, and repeated play() calls do
   * nothing. The lock order is this object, then the cache.
   */
  public static final class PlaybackReads {
    private final Context context; private final Set<String> preparing = new HashSet<>(); private boolean playing;
    public PlaybackReads(Context context) { this.context = context.getApplicationContext(); }
    public synchronized void play() {
      if (playing) return; playing = true;
      for (String resource : preparing) retain(resource);
      preparing.clear();
    }
    public synchronized void requested(DataSpec spec) {
      String resource = spec.key != null ? spec.key : spec.uri.toString();
      if (playing) retain(resource); else preparing.add(resource);
    }
    private void retain(String resource) {
      SimpleCache cache = getSimpleCache(context);
      synchronized (cache) { getStartupEvictor().retainPlaybackResource(cache, resource); }
    }
  }

  /**
   * Allows one open at a time. Resources are reported to reads before the cache open, so a failed
   * cache attempt is still recorded.
   */
  public static final class RoutingDataSource implements DataSource {
    private final DataSource.Factory upstreamFactory, cacheFactory; private final PlaybackReads reads;
    private final List<TransferListener> listeners = new ArrayList<>(); private DataSource current;
    public RoutingDataSource(DataSource.Factory upstream, DataSource.Factory cache) { this(upstream, cache, null); }
    public RoutingDataSource(DataSource.Factory upstream, DataSource.Factory cache, PlaybackReads reads) { upstreamFactory=upstream; cacheFactory=cache; this.reads=reads; }
    @Override public void addTransferListener(TransferListener listener) { listeners.add(listener); if (current != null) current.addTransferListener(listener); }
    @Override public long open(DataSpec spec) throws IOException {
      if (current != null) throw new IllegalStateException("RoutingDataSource is already open");
      if (isCacheable(spec.uri)) {
        current = createDataSource(cacheFactory);
        // A redirect out of the allowlist or a cache exception closes the cache source and drops
        // through to the upstream. The fallback opens the unmodified spec without the
        // fragmentation flag.
        try { if (reads != null) reads.requested(spec); return current.open(fragmentProgressive(spec)); }
        catch (UnsafeCacheRedirectException|Cache.CacheException error) { try { current.close(); } catch (IOException closeError) { error.addSuppressed(closeError); } }
      }
      current = createDataSource(upstreamFactory); return current.open(spec);
    }
    @Override public int read(byte[] target,int offset,int length) throws IOException { if (current == null) throw new IllegalStateException("RoutingDataSource is not open"); return current.read(target,offset,length); }
    @Override public Uri getUri() { return current == null ? null : current.getUri(); }
    @Override public Map<String, List<String>> getResponseHeaders() { return current == null ? Collections.emptyMap() : current.getResponseHeaders(); }
    /**
     * current is cleared even when close throws, so the source can be opened again.
     */
    @Override public void close() throws IOException { if (current != null) try { current.close(); } finally { current = null; } }
    /**
     * Every created source reports to NativeMediaNetworkBudget.INSTANCE and to listeners added so
     * far; listeners added later while open are attached in addTransferListener.
     */
    private DataSource createDataSource(DataSource.Factory factory) {
      DataSource dataSource = factory.createDataSource(); dataSource.addTransferListener(NativeMediaNetworkBudget.INSTANCE);
      for (TransferListener listener : listeners) dataSource.addTransferListener(listener); return dataSource;
    }
  }

  /** Rejects responses whose final URI, after redirects, is no longer cacheable. */
  public static final class RedirectGuardDataSource implements DataSource {
    private final DataSource upstream;
    public RedirectGuardDataSource(DataSource upstream) { this.upstream = upstream; }
    @Override public void addTransferListener(TransferListener listener) { upstream.addTransferListener(listener); }
    /**
     * Opening first lets getUri reflect the final redirected URI. When that URI is not cacheable,
     * the connection is closed and the exception stops CacheDataSource from storing the response.
     */
    @Override public long open(DataSpec dataSpec) throws IOException {
      long length = upstream.open(dataSpec);
      if (isCacheableUri(upstream.getUri())) return length;
      UnsafeCacheRedirectException error = new UnsafeCacheRedirectException();
      try { upstream.close(); } catch (IOException closeError) { error.addSuppressed(closeError); }
      throw error;
    }
    @Override public int read(byte[] buffer,int offset,int readLength) throws IOException { return upstream.read(buffer,offset,readLength); }
    @Override public Uri getUri() { return upstream.getUri(); }
    @Override public Map<String, List<String>> getResponseHeaders() { return upstream.getResponseHeaders(); }
    @Override public void close() throws IOException { upstream.close(); }
  }

  /**
   * Needs at least 128 MiB free to start writing and checks again after about every 512 KiB. With
   * 200 KiB writes, untilCheck goes 512, 312, 112, -88, and the fourth write triggers the check.
   * Low space or an IOException closes and drops the delegate, so later writes are silently
   * skipped and no error reaches the cache.
   */
  public static final class AvailableSpaceSink implements DataSink {
    private static final long CHECK_INTERVAL_BYTES = 512L * 1024L, MIN_FREE_BYTES = 128L * MIB;
    private final File root; private final DataSink.Factory delegateFactory; private DataSink delegate; private long untilCheck;
    public AvailableSpaceSink(File root, DataSink.Factory delegateFactory) { this.root = root; this.delegateFactory = delegateFactory; }
    private boolean hasSpace() { return root.getUsableSpace() >= MIN_FREE_BYTES; }
    @Override public void open(DataSpec dataSpec) {
      if (!hasSpace()) return; delegate = delegateFactory.createDataSink();
      try { delegate.open(dataSpec); untilCheck = CHECK_INTERVAL_BYTES; } catch (IOException error) { close(); }
    }
    @Override public void write(byte[] buffer,int offset,int length) {
      if (delegate == null) return;
      if (untilCheck <= 0) { if (!hasSpace()) { close(); return; } untilCheck = CHECK_INTERVAL_BYTES; }
      try { delegate.write(buffer,offset,length); untilCheck -= length; } catch (IOException error) { close(); }
    }
    @Override public void close() {
      if (delegate == null) return;
      try { delegate.close(); } catch (IOException ignored) {} finally { delegate = null; }
    }
  }

  /**
   * Only static members are used, so instances are not created.
   */
  private NativeMediaCache() {}
}

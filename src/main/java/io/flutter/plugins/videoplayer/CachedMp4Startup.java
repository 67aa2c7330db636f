/*
 * Checks whether a progressive MP4 can start at a given position using only cached bytes, by
 * running an Mp4Extractor over NativeMediaCache's cache data source. find drives the extractor and
 * seeks it to the requested start once a seek map appears. SampleOutput and its SampleTrack
 * instances record key-frame and sample times while discarding sample data. When those times reach
 * MIN_LOCAL_US past the start, find returns a plan from CachedHlsStartup.plan and can report the
 * cache spans of the bytes it read.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.DummyTrackOutput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.mp4.Mp4Extractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Verifies that a progressive MP4 start/seek is parseable from cache alone. */
@UnstableApi
final class CachedMp4Startup {
  /**
   * Same 1.25 s readiness margin as the HLS startup check.
   */
  private static final long MIN_LOCAL_US = 1_250_000L;
  /**
   * Total bytes the probe may read across all reopenings of the source.
   */
  private static final int MAX_READ_BYTES = 3 * 1024 * 1024;
  /**
   * Cap on extractor read calls before the probe gives up with no plan.
   */
  private static final int MAX_EXTRACTOR_STEPS = 768;

  private CachedMp4Startup() {}

  /**
   * Track output that discards sample bytes but keeps the earliest key-frame time and the latest
   * sample time; a DRM format or encrypted sample throws, which find turns into no plan.
   */
  public static final class SampleTrack implements TrackOutput {
    private final DummyTrackOutput discard = new DummyTrackOutput();
    final boolean video;
    long firstKeyFrameUs = Long.MAX_VALUE;
    long latestSampleUs = Long.MIN_VALUE;

    public SampleTrack(boolean video) {
      this.video = video;
    }

    @Override
    public void format(Format format) {
      if (format.drmInitData != null) throw new IllegalArgumentException("Protected MP4");
    }

    @Override
    public int sampleData(
        DataReader input, int length, boolean allowEnd, int metadataType)
        throws IOException {
      return discard.sampleData(input, length, allowEnd, metadataType);
    }

    @Override
    public void sampleData(ParsableByteArray data, int length, int metadataType) {
      discard.sampleData(data, length, metadataType);
    }

    @Override
    public void sampleMetadata(
        long timeUs, int flags, int size, int offset, CryptoData encryption) {
      if (encryption != null) throw new IllegalArgumentException("Protected MP4 sample");
      // Empty samples affect neither time.
      if (size <= 0) return;
      if ((flags & C.BUFFER_FLAG_KEY_FRAME) != 0) {
        firstKeyFrameUs = Math.min(timeUs, firstKeyFrameUs);
      }
      latestSampleUs = Math.max(latestSampleUs, timeUs);
    }
  }

  /**
   * Creates a SampleTrack for each video or audio track and discards all other types; the last
   * seek map reported is kept for find.
   */
  public static final class SampleOutput implements ExtractorOutput {
    private final List<SampleTrack> tracks = new ArrayList<>();
    private final DummyTrackOutput discard = new DummyTrackOutput();
    SeekMap map;

    @Override
    public TrackOutput track(int id, int type) {
      if (type != C.TRACK_TYPE_VIDEO && type != C.TRACK_TYPE_AUDIO) return discard;
      SampleTrack track = new SampleTrack(type == C.TRACK_TYPE_VIDEO);
      tracks.add(track);
      return track;
    }

    @Override
    public void endTracks() {}

    @Override
    public void seekMap(SeekMap seekMap) {
      this.map = seekMap;
    }

    /**
     * Called after seeking so that samples read before the seek do not count toward the start.
     */
    public void reset() {
      for (SampleTrack track : tracks) {
        track.firstKeyFrameUs = Long.MAX_VALUE;
        track.latestSampleUs = Long.MIN_VALUE;
      }
    }

    /**
     * Returns the earliest of the tracks' latest sample times, so audio also limits it; 0 when
     * there is no video or a video track's first key frame lies more than 250 ms past startUs.
     * Example: start 10 s, key frame 10.1 s, video through 11.5 s, audio through 11.3 s gives 11.3
     * s.
     */
    public long cachedThrough(long startUs) {
      long through = Long.MAX_VALUE;
      boolean hasVideo = false;
      for (SampleTrack track : tracks) {
        if (track.video) {
          if (track.firstKeyFrameUs > startUs + 250_000L) return 0L;
          hasVideo = true;
        }
        through = Math.min(through, track.latestSampleUs);
      }
      return hasVideo ? through : 0L;
    }
  }

  /**
   * Returns a plan with the verified end in milliseconds when extraction from cache reaches
   * MIN_LOCAL_US past positionMs, else null; spans for the bytes read are added to retainedSpans
   * only on success.
   */
  public static Map<String, Object> find(
      Context context, String uri, long positionMs, List<CacheSpan> retainedSpans) {
    Uri parsed = Uri.parse(uri);
    if (!NativeMediaCache.isProgressive(parsed)
        || positionMs < 0L
        || positionMs > 24L * 60L * 60L * 1_000L) {
      return null;
    }
    long contentLength = NativeMediaCache.cachedContentLength(context, uri);
    if (contentLength <= 0L) return null;
    long startUs = positionMs * 1_000L;
    Mp4Extractor extractor = new Mp4Extractor();
    SampleOutput output = new SampleOutput();
    extractor.init(output);
    PositionHolder positionHolder = new PositionHolder();
    DataSource dataSource = NativeMediaCache.cacheReadOnly(context);
    // A single-element array lets the lambda decrement one budget that persists across reopenings;
    // once it is used up the read throws and the probe ends with null.
    long[] remaining = new long[] {MAX_READ_BYTES};
    DataReader bounded =
        (buffer, offset, readLength) -> {
          if (remaining[0] <= 0L) throw new IOException("Cached MP4 probe budget exhausted");
          int read = dataSource.read(buffer, offset, (int) Math.min(readLength, remaining[0]));
          if (read > 0) remaining[0] -= read;
          return read;
        };
    ArrayList<CacheSpan> spans = retainedSpans == null ? null : new ArrayList<>();
    DefaultExtractorInput input = null;
    // A zero start needs no seek, so sample times count from the first read.
    boolean positioned = startUs == 0L;
    long readStart = 0L;
    try {
      for (int step = 0; step < MAX_EXTRACTOR_STEPS; step++) {
        if (input == null) {
          // The holder starts at 0 and is later moved by extractor seek requests or by the
          // explicit seek below.
          long position = positionHolder.position;
          // An offset outside the cached length cannot be read, so there is no plan.
          if (position < 0L || position >= contentLength) return null;
          dataSource.open(new DataSpec.Builder().setUri(parsed).setPosition(position).build());
          readStart = position;
          input = new DefaultExtractorInput(bounded, position, contentLength);
          // Only the first opened input is sniffed.
          if (step == 0 && !extractor.sniff(input)) return null;
          if (step == 0) input.resetPeekPosition();
        }
        int result = extractor.read(input, positionHolder);
        // The first seek map triggers one seek to startUs; the file must be seekable and last at
        // least MIN_LOCAL_US beyond the start.
        if (!positioned && output.map != null) {
          if (!output.map.isSeekable() || output.map.getDurationUs() < startUs + MIN_LOCAL_US) {
            return null;
          }
          // Times gathered while reading the header are cleared before seeking.
          output.reset();
          long offset = output.map.getSeekPoints(startUs).first.position;
          positionHolder.position = offset;
          extractor.seek(offset, startUs);
          positioned = true;
          // Forcing RESULT_SEEK makes the code below close the source and reopen it at offset on
          // the next step.
          result = Extractor.RESULT_SEEK;
        }
        long through = positioned ? output.cachedThrough(startUs) : 0L;
        if (through >= startUs + MIN_LOCAL_US) {
          // Spans for the bytes read since the last open are recorded before returning.
          retain(context, uri, readStart, input, spans);
          if (retainedSpans != null) retainedSpans.addAll(spans);
          return CachedHlsStartup.plan(uri, positionMs, 0, 0, through / 1_000L, -1);
        }
        if (result == Extractor.RESULT_END_OF_INPUT) break;
        if (result == Extractor.RESULT_SEEK) {
          // Bytes read from the current open are recorded before the source is reopened at the
          // extractor's new position.
          retain(context, uri, readStart, input, spans);
          dataSource.close();
          input = null;
        }
      }
    } catch (IOException | RuntimeException ignored) {
      // Any extraction or cache failure means there is no cached start plan.
    } finally {
      extractor.release();
      try {
        dataSource.close();
      } catch (IOException ignored) {
      }
    }
    return null;
  }

  /**
   * Records cache spans for the bytes from start to the input's current position; nothing happens
   * without a span list or when no bytes were consumed.
   */
  private static void retain(
      Context context,
      String uri,
      long start,
      DefaultExtractorInput input,
      List<CacheSpan> spans) {
    if (spans != null && input.getPosition() > start) {
      NativeMediaCache.cachedRange(context, uri, start, input.getPosition() - start, spans);
    }
  }
}

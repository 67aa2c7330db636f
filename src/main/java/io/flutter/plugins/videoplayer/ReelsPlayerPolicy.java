/*
 * Builds the ExoPlayer parts for one Reels asset from flags on the VideoAsset. The load control's
 * startup threshold depends on the cached HLS startup state. The renderers factory can swap in
 * decoders with adaptive playback turned off. The track selector applies a minimum height floor
 * and, on memory-constrained devices, a size cap. For cached starts it holds the startup format
 * and later prefers formats whose next chunk is already cached. createTrackSelector enables
 * non-seamless switching before calling configureTracks, so both settings end up in the same
 * parameters.
 */
package io.flutter.plugins.videoplayer;

import com.google.common.collect.ImmutableList;

import android.app.ActivityManager;
import android.content.Context;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.chunk.MediaChunk;
import androidx.media3.exoplayer.source.chunk.MediaChunkIterator;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.BandwidthMeter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ExoPlayer buffering, renderer and track-selection profile for Reels playback.
 *
 * <p>A cached start with verified bytes uses a much smaller pre-roll than an uncached start.
 */
@UnstableApi
public final class ReelsPlayerPolicy {
  /**
   * Buffer window in milliseconds: keep at least 5 s and at most 10 s buffered, need 5 s after a
   * rebuffer, and before the first frame need the startup value that loadControl chooses.
   */
  private static final int MIN_BUFFER_MS = 5_000;
  private static final int MAX_BUFFER_MS = 10_000;
  private static final int REBUFFER_MS = 5_000;
  private static final int STARTUP_BUFFER_MS = 1_500;
  private static final int RESUME_BUFFER_MS = 750;
  private static final int CACHED_RESUME_BUFFER_MS = 250;

  private ReelsPlayerPolicy() {}

  /**
   * Serves as the MediaCodecSelector when the asset asks for resolution-scoped decoders. The
   * default selector's list keeps its order, and non-video MIME types pass through unchanged.
   */
  static List<MediaCodecInfo> videoDecoderInfos(
      String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
      throws MediaCodecUtil.DecoderQueryException {
    List<MediaCodecInfo> decoders =
        MediaCodecSelector.DEFAULT.getDecoderInfos(
            mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
    if (!MimeTypes.isVideo(mimeType)) {
      return decoders;
    }

    // Video decoders are reported as non-adaptive, so resolution switches reconfigure the decoder.
    ArrayList<MediaCodecInfo> resolutionScoped = new ArrayList<>(decoders.size());
    for (MediaCodecInfo decoder : decoders) {
      resolutionScoped.add(resolutionScopedDecoder(decoder));
    }
    return resolutionScoped;
  }

  public static void configureTracks(Context context, VideoAsset asset, DefaultTrackSelector trackSelector) {
    // A floor of 0 or less leaves the selector's parameters untouched, which also means no size
    // cap.
    int adaptiveFloor = asset.adaptiveFloorHeight();
    if (adaptiveFloor <= 0) {
      return;
    }
    DefaultTrackSelector.Parameters.Builder parameters =
        trackSelector.buildUponParameters().setMinVideoSize(1, adaptiveFloor);
    if (asset.useBoundedBuffer()) {
      int maximumVideoSide =
          automaticMaximumVideoSide(
              context, asset.reelsMemoryConstrained(), adaptiveFloor);
      // The same value caps both width and height, so the limit applies to the longer side whether
      // the video is portrait or landscape.
      parameters.setMaxVideoSize(maximumVideoSide, maximumVideoSide);
    }
    trackSelector.setParameters(parameters.build());
  }

  /**
   * Example: a floor of 720 on a constrained device gives ceil(720 * 16 / 9) = 1280, so the cap is
   * 1280, and a floor of 1080 gives 1920. Unconstrained devices get Integer.MAX_VALUE, which means
   * no cap.
   */
  public static int automaticMaximumVideoSide(
      Context context, boolean memoryConstrained, int adaptiveFloor) {
    if (!constrained(context, memoryConstrained)) {
      return Integer.MAX_VALUE;
    }
    // On constrained devices cap the longer side at 1280 or the 16:9 width of the floor.
    return Math.max(
        1280,
        (int) Math.ceil(adaptiveFloor * 16d / 9d));
  }

  /**
   * The explicit flag wins. Otherwise the device counts as constrained when the system reports it
   * as low-RAM or gives apps a memory class of 192 MB or less; a missing ActivityManager counts as
   * not constrained.
   */
  private static boolean constrained(Context context, boolean memoryConstrained) {
    if (memoryConstrained) {
      return true;
    }
    ActivityManager manager = context.getSystemService(ActivityManager.class);
    return manager != null
        && (manager.isLowRamDevice() || manager.getMemoryClass() <= 192);
  }

  /** Renderers that treat adaptive video decoders as non-adaptive when requested by the asset. */
  public static DefaultRenderersFactory createRenderersFactory(Context context, VideoAsset asset) {
    DefaultRenderersFactory renderersFactory =
        new DefaultRenderersFactory(context)
            .setEnableDecoderFallback(asset.useBoundedBuffer());
    if (asset.usesResolutionScopedDecoder()) {
      renderersFactory.setMediaCodecSelector(ReelsPlayerPolicy::videoDecoderInfos);
    }
    return renderersFactory;
  }

  public static DefaultTrackSelector createTrackSelector(Context context, VideoAsset asset) {
    CachedHlsStartup.Options startup = asset.cachedHlsStartup();
    // Without cached startup options the stock adaptive selection is used.
    DefaultTrackSelector trackSelector =
        startup == null
            ? new DefaultTrackSelector(context)
            : new DefaultTrackSelector(context, firstFrameSelection(context, startup));
    if (asset.usesResolutionScopedDecoder()) {
      // Non-adaptive decoders need non-seamless switches to be allowed.
      trackSelector.setParameters(
          trackSelector.buildUponParameters().setAllowVideoNonSeamlessAdaptiveness(true).build());
    }
    // configureTracks builds on the parameters already set here, so the non-seamless flag stays
    // alongside the size limits.
    configureTracks(context, asset, trackSelector);
    return trackSelector;
  }

  /**
   * Wraps the default factory. A group that contains the startup's preferred format gets the
   * custom selection below, built with the library's default tuning constants; every other group
   * falls through to the stock selection at the end.
   */
  private static AdaptiveTrackSelection.Factory firstFrameSelection(
      Context context, CachedHlsStartup.Options startup) {
    return new AdaptiveTrackSelection.Factory() {
      @Override
      public AdaptiveTrackSelection createAdaptiveTrackSelection(
          TrackGroup group,
          int[] tracks,
          int type,
          BandwidthMeter bandwidthMeter,
          ImmutableList<AdaptiveTrackSelection.AdaptationCheckpoint> adaptationCheckpoints) {
        // Only a group containing the startup's preferred format gets the startup-aware selection.
        for (int trackIndex : tracks) {
          if (startup.prefers(group.getFormat(trackIndex))) {
            return new AdaptiveTrackSelection(
                group,
                tracks,
                type,
                bandwidthMeter,
                AdaptiveTrackSelection.DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_MS,
                AdaptiveTrackSelection.DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_MS,
                AdaptiveTrackSelection.DEFAULT_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS,
                AdaptiveTrackSelection.DEFAULT_MAX_WIDTH_TO_DISCARD,
                AdaptiveTrackSelection.DEFAULT_MAX_HEIGHT_TO_DISCARD,
                AdaptiveTrackSelection.DEFAULT_BANDWIDTH_FRACTION,
                AdaptiveTrackSelection.DEFAULT_BUFFERED_FRACTION_TO_LIVE_EDGE_FOR_QUALITY_INCREASE,
                adaptationCheckpoints,
                Clock.DEFAULT) {
              // Formats whose next chunk is in the native cache, rebuilt on each
              // updateSelectedTrack call.
              private final Set<Format> locallyAvailable = new HashSet<>();
              // Kept because canSelectFormat has no position parameter, yet it must ask the
              // startup whether switching is allowed yet.
              private long playbackPositionUs;

              @Override
              public boolean canSelectFormat(Format format, int trackBitrate, long effectiveBitrate) {
                if (!locallyAvailable.isEmpty()) {
                  // Prefer formats whose next chunk is already cached.
                  return locallyAvailable.contains(format);
                }
                // Until the startup allows switching, stay on the preferred startup format.
                return startup.allowsAdaptiveSwitch(playbackPositionUs)
                        ? super.canSelectFormat(format, trackBitrate, effectiveBitrate)
                        : startup.prefers(format);
              }

              @Override
              public void updateSelectedTrack(
                  long playbackPositionUs,
                  long bufferedDurationUs,
                  long availableDurationUs,
                  List<? extends MediaChunk> queue,
                  MediaChunkIterator[] mediaChunkIterators) {
                // Stored before the super call, because the base class checks candidate formats
                // through canSelectFormat while it picks the track.
                this.playbackPositionUs = playbackPositionUs;
                locallyAvailable.clear();
                if (startup.firstFrameRendered) {
                  // Cache lookups start only after the first frame has rendered; until then the
                  // set stays empty and the startup rule in canSelectFormat applies. Each iterator
                  // index matches this selection's track index, so getFormat(index) names the
                  // format of that chunk.
                  for (int index = 0; index < mediaChunkIterators.length; index++) {
                    MediaChunkIterator iterator = mediaChunkIterators[index];
                    try {
                      if (iterator.next()) {
                        DataSpec spec = iterator.getDataSpec();
                        if (NativeMediaCache.cachedRange(
                            context, spec.uri.toString(), spec.position, spec.length, null)) {
                          locallyAvailable.add(getFormat(index));
                        }
                      }
                    } finally {
                      // next() advances the iterator, so it is reset to leave it where the base
                      // class expects it.
                      iterator.reset();
                    }
                  }
                }
                super.updateSelectedTrack(
                    playbackPositionUs,
                    bufferedDurationUs,
                    availableDurationUs,
                    queue,
                    mediaChunkIterators);
              }
            };
          }
        }
        return super.createAdaptiveTrackSelection(group, tracks, type, bandwidthMeter, adaptationCheckpoints);
      }
    };
  }

  /**
   * Non-adaptive decoders are returned as they are. Adaptive ones are copied with every field kept
   * except adaptive support, which is forced off.
   */
  public static MediaCodecInfo resolutionScopedDecoder(MediaCodecInfo decoder) {
    if (!decoder.adaptive) {
      return decoder;
    }
    return MediaCodecInfo.newInstance(
        decoder.name,
        decoder.mimeType,
        decoder.codecMimeType,
        decoder.capabilities,
        decoder.hardwareAccelerated,
        decoder.softwareOnly,
        decoder.vendor,
        /* forceDisableAdaptive= */ true,
        decoder.secure);
  }

  /**
   * Example: verified cached bytes need only 250 ms buffered to start, a resume at a position
   * above zero without verified bytes needs 750 ms, and any other start needs 1500 ms.
   */
  public static DefaultLoadControl loadControl(Context context, VideoAsset asset) {
    CachedHlsStartup.Options startup = asset.cachedHlsStartup();
    int readiness = STARTUP_BUFFER_MS;
    if (startup != null) {
      if (startup.hasVerifiedBytes()) {
        readiness = CACHED_RESUME_BUFFER_MS;
      } else if (startup.positionMs > 0L) {
        readiness = RESUME_BUFFER_MS;
      }
    }
    // Because time is not prioritized over size, loading stops once the byte target is reached,
    // even when less than the minimum duration is buffered.
    return new DefaultLoadControl.Builder()
        .setBufferDurationsMs(MIN_BUFFER_MS, MAX_BUFFER_MS, readiness, REBUFFER_MS)
        .setTargetBufferBytes(targetBufferBytes(context, asset))
        .setPrioritizeTimeOverSizeThresholds(false)
        .build();
  }

  /**
   * 2 MiB (2097152 bytes) on constrained devices and 6 MiB (6291456 bytes) otherwise.
   */
  private static int targetBufferBytes(Context context, VideoAsset asset) {
    return (constrained(context, asset.reelsMemoryConstrained()) ? 2 : 6) * 1024 * 1024;
  }
}

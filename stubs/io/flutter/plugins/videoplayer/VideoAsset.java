// Stand-in for the video_player plugin's VideoAsset (the plugin is not in the repo and no registry
// serves it): a remote asset, its URL and HTTP headers. The Reels members that ReelsPlayerPolicy
// calls read the asset's control headers through NativeMediaCachePolicy.
package io.flutter.plugins.videoplayer;

import java.util.Map;

public class VideoAsset {
  public final String assetUrl;
  public final Map<String, String> httpHeaders;

  public VideoAsset(String assetUrl, Map<String, String> httpHeaders) {
    this.assetUrl = assetUrl;
    this.httpHeaders = httpHeaders;
  }

  public int adaptiveFloorHeight() {
    return NativeMediaCachePolicy.adaptiveFloorHeight(httpHeaders);
  }

  public boolean useBoundedBuffer() {
    return NativeMediaCachePolicy.hasBoundedBufferOptIn(httpHeaders);
  }

  public boolean reelsMemoryConstrained() {
    return NativeMediaCachePolicy.memoryConstrained(httpHeaders);
  }

  public boolean usesResolutionScopedDecoder() {
    return NativeMediaCachePolicy.exactVideoSize(httpHeaders);
  }

  public CachedHlsStartup.Options cachedHlsStartup() {
    for (Map.Entry<String, String> entry : httpHeaders.entrySet()) {
      if (NativeMediaCachePolicy.CACHED_START_HEADER.equalsIgnoreCase(entry.getKey())) {
        return CachedHlsStartup.Options.parse(entry.getValue());
      }
    }
    return null;
  }
}

// Stand-in for media3-transformer's Transformer (the registry serves media3-transformer at no
// version): only the members KcDownloadMp4Remuxer calls. It does no TS->MP4 remux. start() reports
// an honest export failure, an ExportException with ERROR_CODE_MUXING_FAILED, to the listeners on
// the looper the transformer was built on; cancel() drops a report not yet delivered.
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.media3.common.MediaItem;
import java.util.ArrayList;
import java.util.List;

public final class Transformer {
    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {}

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {}
    }

    public static final class Builder {
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {}

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            Looper looper = Looper.myLooper();
            return new Transformer(new ArrayList<>(listeners), looper != null ? looper : Looper.getMainLooper());
        }
    }

    private final List<Listener> listeners;
    private final Handler handler;

    private Transformer(List<Listener> listeners, Looper looper) {
        this.listeners = listeners;
        this.handler = new Handler(looper);
    }

    public void start(MediaItem mediaItem, String outputPath) {
        Composition composition = new Composition(mediaItem);
        ExportException error = new ExportException(
                "no MP4 muxer in this build: " + outputPath + " not written",
                ExportException.ERROR_CODE_MUXING_FAILED);
        handler.post(() -> {
            for (Listener listener : listeners) {
                listener.onError(composition, new ExportResult(), error);
            }
        });
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }
}

package androidx.media3.session;

import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.util.Consumer;

/**
 * Consumer whose kind picks the target. For 0 the accepted value must be a MediaController.Listener,
 * otherwise a PlayerWrapper.
 */
public final class G1_2 implements Consumer {
    public final int kind;
    public final Object first;
    public final Object second;

    public G1_2(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object argument) {
        // first and second are cast on each accept, so wrong types surface as ClassCastException there.
        switch (this.kind) {
            case 0:
                MediaControllerImplLegacy.s((MediaControllerImplLegacy) this.first, (MediaControllerImplLegacy.LegacyPlayerInfo) this.second, (MediaController.Listener) argument);
                return;
            default:
                MediaSessionStub.Z((MediaSessionStub) this.first, (TrackSelectionParameters) this.second, (PlayerWrapper) argument);
                return;
        }
    }
}

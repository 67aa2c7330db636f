package androidx.media3.session;

import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.util.Consumer;

/**
 * Consumer whose a picks the target. For 0 the accepted value must be a MediaController.Listener,
 * otherwise a PlayerWrapper.
 */
public final class G1_2 implements Consumer {
    public final int a;
    public final Object b;
    public final Object c;

    public G1_2(int i, Object obj, Object obj2) {
        this.a = i;
        this.b = obj;
        this.c = obj2;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        // b and c are cast on each accept, so wrong types surface as ClassCastException there.
        switch (this.a) {
            case 0:
                MediaControllerImplLegacy.s((MediaControllerImplLegacy) this.b, (MediaControllerImplLegacy.LegacyPlayerInfo) this.c, (MediaController.Listener) obj);
                return;
            default:
                MediaSessionStub.Z((MediaSessionStub) this.b, (TrackSelectionParameters) this.c, (PlayerWrapper) obj);
                return;
        }
    }
}

package androidx.media3.session;

import androidx.media3.common.util.Consumer;

public final class MuteSkipUnmuteConsumer
implements Consumer {
    public final int a;

    public MuteSkipUnmuteConsumer(int kind) {
        this.a = kind;
    }

    @Override
    public final void accept(Object object) {
        // Kind 0 mutes and kind 1 skips to the next item. Any other kind unmutes, and the object
        // must be a PlayerWrapper.
        switch (this.a) {
            case 0: {
                ((PlayerWrapper)object).mute();
                return;
            }
            case 1: {
                ((PlayerWrapper)object).seekToNextMediaItem();
                return;
            }
        }
        ((PlayerWrapper)object).unmute();
    }
}

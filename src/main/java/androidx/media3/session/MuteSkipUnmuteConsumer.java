package androidx.media3.session;

import androidx.media3.common.util.Consumer;

public final class MuteSkipUnmuteConsumer
implements Consumer {
    public final int kind;

    public MuteSkipUnmuteConsumer(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object player) {
        // Kind 0 mutes and kind 1 skips to the next item. Any other kind unmutes, and the player
        // must be a PlayerWrapper.
        switch (this.kind) {
            case 0: {
                ((PlayerWrapper)player).mute();
                return;
            }
            case 1: {
                ((PlayerWrapper)player).seekToNextMediaItem();
                return;
            }
        }
        ((PlayerWrapper)player).unmute();
    }
}

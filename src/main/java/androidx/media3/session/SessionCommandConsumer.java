/*
 * Turns a pending custom session command into a Consumer that can be applied to each controller
 * listener; every accept call passes the captured controller, command, extras bundle and sequence
 * number, plus the listener, to one static routine.
 */
package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.util.Consumer;

public final class SessionCommandConsumer implements Consumer {
    public final MediaControllerImplBase controller;
    public final SessionCommand command;
    public final Bundle bundle;
    public final int sequenceNumber;

    /**
     * The parameter order differs from the field order: the sequence number comes first and the
     * controller last.
     */
    public SessionCommandConsumer(int sequenceNumber, SessionCommand sessionCommand, Bundle bundle, MediaControllerImplBase mediaControllerImplBase) {
        this.controller = mediaControllerImplBase;
        this.command = sessionCommand;
        this.bundle = bundle;
        this.sequenceNumber = sequenceNumber;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object listener) {
        // The argument is cast to MediaController.Listener, so any other type throws
        // ClassCastException.
        MediaControllerImplBase.b(this.controller, this.command, this.bundle, this.sequenceNumber, (MediaController.Listener) listener);
    }
}

/*
 * Maps a RoomContinuation to one of three static queries chosen by kind: 0 goes to
 * SystemIdInfoDao_Impl.c, 1 to WorkSpecDao_Impl.i, and any other value, negative included, to
 * WorkSpecDao_Impl.v.
 */
package androidx.work.impl.model;

import functions.ResultMapper;

import database.RoomContinuation;

public final class SystemIdOrWorkSpecQuery implements ResultMapper {
    public final int kind;

    public SystemIdOrWorkSpecQuery(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object input) {
        switch (this.kind) {
            default: {
                RoomContinuation roomContinuation = (RoomContinuation)input;
                return WorkSpecDao_Impl.v(roomContinuation);
            }
            case 1: {
                RoomContinuation roomContinuation = (RoomContinuation)input;
                return WorkSpecDao_Impl.i(roomContinuation);
            }
            // Case 0 is the last label and has no body, so it leaves the switch and reaches the
            // call below.
            case 0: 
        }
        RoomContinuation roomContinuation = (RoomContinuation)input;
        return SystemIdInfoDao_Impl.c(roomContinuation);
    }
}

package androidx.work.impl.model;

import functions.ResultMapper;

import database.RoomContinuation;

/**
 * Holds no captured data, and the kind picks the query that receives the RoomContinuation. Kind 0
 * queries system ids; kind 1 and all others query work specs.
 */
public final class SystemIdOrWorkSpecQuery implements ResultMapper {
    public final int a;

    public SystemIdOrWorkSpecQuery(int kind) {
        this.a = kind;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.a) {
            default: {
                RoomContinuation roomContinuation = (RoomContinuation)object;
                return WorkSpecDao_Impl.v(roomContinuation);
            }
            case 1: {
                RoomContinuation roomContinuation = (RoomContinuation)object;
                return WorkSpecDao_Impl.i(roomContinuation);
            }
            case 0: 
        }
        RoomContinuation roomContinuation = (RoomContinuation)object;
        return SystemIdInfoDao_Impl.c(roomContinuation);
    }
}

package androidx.work.impl.model;

import functions.ResultMapper;

import database.RoomContinuation;

/**
 * Kind 0 queries WorkProgressDao_Impl with the id. Every other kind sends the id to
 * WorkSpecDao_Impl instead.
 */
public final class ProgressOrWorkSpecQuery implements ResultMapper {
    public final int a;
    public final String b;

    public ProgressOrWorkSpecQuery(String workSpecId, int kind) {
        this.a = kind;
        this.b = workSpecId;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.a) {
            default: {
                RoomContinuation roomContinuation = (RoomContinuation)object;
                return WorkSpecDao_Impl.D(this.b, roomContinuation);
            }
            case 0: 
        }
        RoomContinuation roomContinuation = (RoomContinuation)object;
        return WorkProgressDao_Impl.a(this.b, roomContinuation);
    }
}

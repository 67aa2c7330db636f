package androidx.work.impl.model;

import functions.ResultMapper;

import database.RoomContinuation;

/**
 * Kind 0 queries DependencyDao_Impl and kind 1 queries WorkSpecDao_Impl. Every other kind uses a
 * second WorkSpecDao_Impl query with the same id.
 */
public final class DependencyOrWorkSpecQuery implements ResultMapper {
    public final int a;
    public final String b;

    public DependencyOrWorkSpecQuery(String workSpecId, int kind) {
        this.a = kind;
        this.b = workSpecId;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.a) {
            default: {
                RoomContinuation roomContinuation = (RoomContinuation)object;
                return WorkSpecDao_Impl.h(this.b, roomContinuation);
            }
            case 1: {
                RoomContinuation roomContinuation = (RoomContinuation)object;
                return WorkSpecDao_Impl.F(this.b, roomContinuation);
            }
            case 0: 
        }
        RoomContinuation roomContinuation = (RoomContinuation)object;
        return DependencyDao_Impl.c(this.b, roomContinuation);
    }
}

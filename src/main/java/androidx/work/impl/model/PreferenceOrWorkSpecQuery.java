package androidx.work.impl.model;

import functions.ResultMapper;

import database.RoomContinuation;

/**
 * For kind 0 the key goes to PreferenceDao_Impl. Kind 1 and every other kind call two different
 * WorkSpecDao_Impl queries with it.
 */
public final class PreferenceOrWorkSpecQuery implements ResultMapper {
    public final int a;
    public final String b;

    public PreferenceOrWorkSpecQuery(String key, int kind) {
        this.a = kind;
        this.b = key;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.a) {
            default: {
                RoomContinuation roomContinuation = (RoomContinuation)object;
                return WorkSpecDao_Impl.r(this.b, roomContinuation);
            }
            case 1: {
                RoomContinuation roomContinuation = (RoomContinuation)object;
                return WorkSpecDao_Impl.p(this.b, roomContinuation);
            }
            case 0: 
        }
        RoomContinuation roomContinuation = (RoomContinuation)object;
        return PreferenceDao_Impl.a(this.b, roomContinuation);
    }
}

/*
 * Keeps one key and, on invoke with a RoomContinuation, runs one of three single-key queries on
 * it, chosen by the kind fixed at construction.
 */
package androidx.work.impl.model;

import functions.ResultMapper;

import database.RoomContinuation;

/**
 * For kind 0 the key goes to PreferenceDao_Impl. Kind 1 and every other kind call two different
 * WorkSpecDao_Impl queries with it.
 */
public final class PreferenceOrWorkSpecQuery implements ResultMapper {
    public final int kind;
    public final String key;

    public PreferenceOrWorkSpecQuery(String key, int kind) {
        this.kind = kind;
        this.key = key;
    }

    @Override
    public final Object invoke(Object input) {
        // For example, kind 7 or -1 matches no label and runs WorkSpecDao_Impl.r.
        switch (this.kind) {
            default: {
                RoomContinuation roomContinuation = (RoomContinuation)input;
                return WorkSpecDao_Impl.r(this.key, roomContinuation);
            }
            case 1: {
                RoomContinuation roomContinuation = (RoomContinuation)input;
                return WorkSpecDao_Impl.p(this.key, roomContinuation);
            }
            // Case 0 has no body, so it leaves the switch and runs the PreferenceDao_Impl.a call
            // below.
            case 0: 
        }
        RoomContinuation roomContinuation = (RoomContinuation)input;
        return PreferenceDao_Impl.a(this.key, roomContinuation);
    }
}

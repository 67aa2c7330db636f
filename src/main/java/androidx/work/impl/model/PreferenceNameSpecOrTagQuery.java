package androidx.work.impl.model;

import functions.ResultMapper;

import database.RoomContinuation;

/**
 * The same string goes to a preference, work name, work spec or tag query, depending on the kind.
 * Every kind expects a RoomContinuation as input.
 */
public final class PreferenceNameSpecOrTagQuery implements ResultMapper {
    public final int a;
    public final String b;

    public PreferenceNameSpecOrTagQuery(String key, int kind) {
        this.a = kind;
        this.b = key;
    }

    @Override
    public final Object invoke(Object object) {
        // Kinds above 2 and negative kinds all reach the tag query.
        switch (this.a) {
            default: {
                RoomContinuation roomContinuation = (RoomContinuation)object;
                return WorkTagDao_Impl.d(this.b, roomContinuation);
            }
            case 2: {
                RoomContinuation roomContinuation = (RoomContinuation)object;
                return WorkSpecDao_Impl.O(this.b, roomContinuation);
            }
            case 1: {
                RoomContinuation roomContinuation = (RoomContinuation)object;
                return WorkNameDao_Impl.a(this.b, roomContinuation);
            }
            case 0: 
        }
        RoomContinuation roomContinuation = (RoomContinuation)object;
        return PreferenceDao_Impl.b(this.b, roomContinuation);
    }
}

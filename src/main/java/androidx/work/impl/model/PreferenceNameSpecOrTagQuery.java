/*
 * Binds a key and, when invoked with a RoomContinuation, forwards both to one of four static DAO
 * calls chosen by kind.
 */
package androidx.work.impl.model;

import functions.ResultMapper;

import database.RoomContinuation;

public final class PreferenceNameSpecOrTagQuery implements ResultMapper {
    public final int kind;
    public final String key;

    public PreferenceNameSpecOrTagQuery(String key, int kind) {
        this.kind = kind;
        this.key = key;
    }

    @Override
    public final Object invoke(Object input) {
        // The default label is written first but only catches values other than 0, 1 and 2, such
        // as 5 or -1, which go to WorkTagDao_Impl.d.
        switch (this.kind) {
            default: {
                RoomContinuation roomContinuation = (RoomContinuation)input;
                return WorkTagDao_Impl.d(this.key, roomContinuation);
            }
            case 2: {
                RoomContinuation roomContinuation = (RoomContinuation)input;
                return WorkSpecDao_Impl.O(this.key, roomContinuation);
            }
            case 1: {
                RoomContinuation roomContinuation = (RoomContinuation)input;
                return WorkNameDao_Impl.a(this.key, roomContinuation);
            }
            // Case 0 has no body and falls out of the switch to the PreferenceDao_Impl.b call
            // below.
            case 0: 
        }
        RoomContinuation roomContinuation = (RoomContinuation)input;
        return PreferenceDao_Impl.b(this.key, roomContinuation);
    }
}

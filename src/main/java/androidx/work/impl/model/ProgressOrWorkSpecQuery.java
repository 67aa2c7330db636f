/*
 * Keeps one work spec id and, on invoke with a RoomContinuation, runs one of two queries on it,
 * chosen by the kind fixed at construction.
 */
package androidx.work.impl.model;

import functions.ResultMapper;

import database.RoomContinuation;

/**
 * Kind 0 queries WorkProgressDao_Impl with the id. Every other kind sends the id to
 * WorkSpecDao_Impl instead.
 */
public final class ProgressOrWorkSpecQuery implements ResultMapper {
    public final int kind;
    public final String workSpecId;

    public ProgressOrWorkSpecQuery(String workSpecId, int kind) {
        this.kind = kind;
        this.workSpecId = workSpecId;
    }

    @Override
    public final Object invoke(Object input) {
        // Only kind 0 has its own label, so kinds 1, 5 and -1 all run WorkSpecDao_Impl.D.
        switch (this.kind) {
            default: {
                RoomContinuation roomContinuation = (RoomContinuation)input;
                return WorkSpecDao_Impl.D(this.workSpecId, roomContinuation);
            }
            // The empty case 0 leaves the switch and runs the WorkProgressDao_Impl.a call below.
            case 0: 
        }
        RoomContinuation roomContinuation = (RoomContinuation)input;
        return WorkProgressDao_Impl.a(this.workSpecId, roomContinuation);
    }
}

/*
 * Keeps one work spec id and runs a DAO query on it when invoked with a RoomContinuation, picking
 * the query by the kind fixed at construction.
 */
package androidx.work.impl.model;

import functions.ResultMapper;

import database.RoomContinuation;

/**
 * Kind 0 queries DependencyDao_Impl and kind 1 queries WorkSpecDao_Impl. Every other kind uses a
 * second WorkSpecDao_Impl query with the same id.
 */
public final class DependencyOrWorkSpecQuery implements ResultMapper {
    public final int kind;
    public final String workSpecId;

    public DependencyOrWorkSpecQuery(String workSpecId, int kind) {
        this.kind = kind;
        this.workSpecId = workSpecId;
    }

    @Override
    public final Object invoke(Object input) {
        switch (this.kind) {
            default: {
                RoomContinuation roomContinuation = (RoomContinuation)input;
                return WorkSpecDao_Impl.h(this.workSpecId, roomContinuation);
            }
            case 1: {
                RoomContinuation roomContinuation = (RoomContinuation)input;
                return WorkSpecDao_Impl.F(this.workSpecId, roomContinuation);
            }
            // Case 0 has no body, so it leaves the switch and runs the query below. The default
            // label comes first in the text, but labels match by value, not by order, so kind 0
            // never reaches the default branch.
            case 0: 
        }
        RoomContinuation roomContinuation = (RoomContinuation)input;
        return DependencyDao_Impl.c(this.workSpecId, roomContinuation);
    }
}

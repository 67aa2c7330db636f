/*
 * Case 0 has no body, so it leaves the switch for the WorkSpecDao_Impl.C call; other kinds stay in
 * default.
 */
package androidx.work.impl.model;

import functions.ResultMapper;

import database.RoomContinuation;

/**
 * Kind 0 forwards a RoomContinuation with the stored index. Any other kind always throws.
 */
public final class WorkSpecIndexQuery implements ResultMapper {
    public final int kind;
    public final int index;

    public WorkSpecIndexQuery(int index, int kind) {
        this.kind = kind;
        this.index = index;
    }

    @Override
    public final Object invoke(Object input) {
        switch (this.kind) {
            default: {
                ((Integer)input).intValue();
                // Before this, the input is cast to Integer and discarded, so a non-Integer input
                // throws ClassCastException instead; with index 3 the message ends "at index 3."
                throw new IndexOutOfBoundsException("Collection doesn't contain element at index " + this.index + ".");
            }
            case 0: 
        }
        RoomContinuation roomContinuation = (RoomContinuation)input;
        return WorkSpecDao_Impl.C(this.index, roomContinuation);
    }
}

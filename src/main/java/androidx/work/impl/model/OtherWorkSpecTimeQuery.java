/*
 * Holds a timestamp and a work spec id, and on invoke passes both with the RoomContinuation to
 * WorkSpecDao_Impl.w.
 */
package androidx.work.impl.model;

import functions.ResultMapper;

import database.RoomContinuation;

public final class OtherWorkSpecTimeQuery implements ResultMapper {
    public final long timestamp;
    public final String workSpecId;

    public OtherWorkSpecTimeQuery(long timestamp, String workSpecId) {
        this.timestamp = timestamp;
        this.workSpecId = workSpecId;
    }

    @Override
    public final Object invoke(Object input) {
        // There is no kind, so every call takes this one path; any input that is not a
        // RoomContinuation throws ClassCastException before the query runs.
        RoomContinuation roomContinuation = (RoomContinuation)input;
        // The id goes before the timestamp, opposite to the constructor's parameter order.
        return WorkSpecDao_Impl.w(this.workSpecId, this.timestamp, roomContinuation);
    }
}

/*
 * Holds a work-spec id and a timestamp and, given a RoomContinuation, passes both with it to
 * WorkSpecDao_Impl.s.
 */
package androidx.work.impl.model;

import functions.ResultMapper;

import database.RoomContinuation;

public final class WorkSpecTimeQuery implements ResultMapper {
    public final long timestamp;
    public final String workSpecId;

    public WorkSpecTimeQuery(long timestamp, String workSpecId) {
        this.timestamp = timestamp;
        this.workSpecId = workSpecId;
    }

    @Override
    public final Object invoke(Object input) {
        RoomContinuation roomContinuation = (RoomContinuation)input;
        // The id goes before the timestamp here, the reverse of the constructor's order.
        return WorkSpecDao_Impl.s(this.workSpecId, this.timestamp, roomContinuation);
    }
}

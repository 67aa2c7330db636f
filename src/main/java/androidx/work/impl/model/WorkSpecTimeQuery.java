package androidx.work.impl.model;

import functions.ResultMapper;

import database.RoomContinuation;

public final class WorkSpecTimeQuery implements ResultMapper {
    public final long a;
    public final String b;

    public WorkSpecTimeQuery(long timestamp, String workSpecId) {
        this.a = timestamp;
        this.b = workSpecId;
    }

    @Override
    public final Object invoke(Object object) {
        RoomContinuation roomContinuation = (RoomContinuation)object;
        // The call takes the id before the timestamp, the reverse of the constructor's order.
        return WorkSpecDao_Impl.s(this.b, this.a, roomContinuation);
    }
}

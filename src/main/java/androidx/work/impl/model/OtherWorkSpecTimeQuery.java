package androidx.work.impl.model;

import functions.ResultMapper;

import database.RoomContinuation;

public final class OtherWorkSpecTimeQuery implements ResultMapper {
    public final long a;
    public final String b;

    public OtherWorkSpecTimeQuery(long timestamp, String workSpecId) {
        this.a = timestamp;
        this.b = workSpecId;
    }

    @Override
    public final Object invoke(Object object) {
        RoomContinuation roomContinuation = (RoomContinuation)object;
        // The id goes before the timestamp, opposite to the constructor's parameter order.
        return WorkSpecDao_Impl.w(this.b, this.a, roomContinuation);
    }
}

package androidx.work.impl.model;

import functions.ResultMapper;

import database.RoomContinuation;

import java.util.List;

/**
 * For kind 0, c must be an androidx.room.C_2 and d a RawWorkInfoDao_Impl. Any other kind needs a
 * List and a WorkSpecDao_Impl. Types are checked only when invoke runs.
 */
public final class j implements ResultMapper {
    public final int a;
    public final String b;
    public final Object c;
    public final Object d;

    public j(String id, Object first, Object second, int kind) {
        this.a = kind;
        this.b = id;
        this.c = first;
        this.d = second;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.a) {
            default: {
                List list = (List)this.c;
                WorkSpecDao_Impl workSpecDao_Impl = (WorkSpecDao_Impl)this.d;
                RoomContinuation roomContinuation = (RoomContinuation)object;
                return WorkSpecDao_Impl.L(this.b, list, workSpecDao_Impl, roomContinuation);
            }
            case 0: 
        }
        androidx.room.C_2 query = (androidx.room.C_2)this.c;
        RawWorkInfoDao_Impl rawWorkInfoDao_Impl = (RawWorkInfoDao_Impl)this.d;
        RoomContinuation roomContinuation = (RoomContinuation)object;
        return RawWorkInfoDao_Impl.b(this.b, query, rawWorkInfoDao_Impl, roomContinuation);
    }
}

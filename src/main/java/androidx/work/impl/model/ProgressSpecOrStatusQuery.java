package androidx.work.impl.model;

import functions.ResultMapper;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.utils.StatusRunnable;

import database.RoomContinuation;

/**
 * Kind 0 goes to WorkProgressDao_Impl and kinds 1 and 2 to WorkSpecDao_Impl. Any other kind hands
 * the name to StatusRunnable instead.
 */
public final class ProgressSpecOrStatusQuery implements ResultMapper {
    public final int a;
    public final String b;

    public ProgressSpecOrStatusQuery(String workName, int kind) {
        this.a = kind;
        this.b = workName;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.a) {
            default: {
                // Only the default kind expects a WorkDatabase rather than a RoomContinuation as
                // input.
                WorkDatabase workDatabase = (WorkDatabase)object;
                return StatusRunnable.a(this.b, workDatabase);
            }
            case 2: {
                RoomContinuation roomContinuation = (RoomContinuation)object;
                return WorkSpecDao_Impl.o(this.b, roomContinuation);
            }
            case 1: {
                RoomContinuation roomContinuation = (RoomContinuation)object;
                return WorkSpecDao_Impl.j(this.b, roomContinuation);
            }
            case 0: 
        }
        RoomContinuation roomContinuation = (RoomContinuation)object;
        return WorkProgressDao_Impl.b(this.b, roomContinuation);
    }
}

/*
 * Binds a work name and passes it, with the invocation argument, to one of four static calls
 * chosen by kind; three expect a RoomContinuation, while the default branch expects a
 * WorkDatabase.
 */
package androidx.work.impl.model;

import functions.ResultMapper;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.utils.StatusRunnable;

import database.RoomContinuation;

public final class ProgressSpecOrStatusQuery implements ResultMapper {
    public final int kind;
    public final String workName;

    public ProgressSpecOrStatusQuery(String workName, int kind) {
        this.kind = kind;
        this.workName = workName;
    }

    @Override
    public final Object invoke(Object input) {
        // Kinds other than 0, 1 and 2, negatives included, reach StatusRunnable.a, so the argument
        // must then be a WorkDatabase or the cast throws ClassCastException.
        switch (this.kind) {
            default: {
                WorkDatabase workDatabase = (WorkDatabase)input;
                return StatusRunnable.a(this.workName, workDatabase);
            }
            case 2: {
                RoomContinuation roomContinuation = (RoomContinuation)input;
                return WorkSpecDao_Impl.o(this.workName, roomContinuation);
            }
            case 1: {
                RoomContinuation roomContinuation = (RoomContinuation)input;
                return WorkSpecDao_Impl.j(this.workName, roomContinuation);
            }
            // Kind 0 has no body and falls out of the switch to the WorkProgressDao_Impl.b call
            // below.
            case 0: 
        }
        RoomContinuation roomContinuation = (RoomContinuation)input;
        return WorkProgressDao_Impl.b(this.workName, roomContinuation);
    }
}

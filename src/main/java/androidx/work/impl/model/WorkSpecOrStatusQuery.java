/*
 * Looks up by a name fixed at construction, and the kind chooses the input type: kind 0 expects a
 * RoomContinuation for WorkSpecDao_Impl.u, any other kind a WorkDatabase for StatusRunnable.b.
 */
package androidx.work.impl.model;

import functions.ResultMapper;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.utils.StatusRunnable;

import database.RoomContinuation;

public final class WorkSpecOrStatusQuery implements ResultMapper {
    public final int kind;
    public final String workName;

    public WorkSpecOrStatusQuery(String workName, int kind) {
        this.kind = kind;
        this.workName = workName;
    }

    @Override
    public final Object invoke(Object input) {
        switch (this.kind) {
            default: {
                WorkDatabase workDatabase = (WorkDatabase)input;
                return StatusRunnable.b(this.workName, workDatabase);
            }
            // Kind 0 has no body and leaves the switch for the call below.
            case 0: 
        }
        RoomContinuation roomContinuation = (RoomContinuation)input;
        return WorkSpecDao_Impl.u(this.workName, roomContinuation);
    }
}

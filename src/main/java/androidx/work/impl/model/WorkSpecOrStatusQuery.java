package androidx.work.impl.model;

import functions.ResultMapper;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.utils.StatusRunnable;

import database.RoomContinuation;

public final class WorkSpecOrStatusQuery implements ResultMapper {
    public final int a;
    public final String b;

    public WorkSpecOrStatusQuery(String workName, int kind) {
        this.a = kind;
        this.b = workName;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.a) {
            default: {
                WorkDatabase workDatabase = (WorkDatabase)object;
                return StatusRunnable.b(this.b, workDatabase);
            }
            case 0: 
        }
        RoomContinuation roomContinuation = (RoomContinuation)object;
        return WorkSpecDao_Impl.u(this.b, roomContinuation);
    }
}

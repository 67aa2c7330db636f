package androidx.work.impl.model;

import functions.ResultMapper;

import database.RoomContinuation;

/**
 * Kind 0 forwards a RoomContinuation with the stored index. Any other kind always throws.
 */
public final class WorkSpecIndexQuery implements ResultMapper {
    public final int a;
    public final int b;

    public WorkSpecIndexQuery(int index, int kind) {
        this.a = kind;
        this.b = index;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.a) {
            default: {
                ((Integer)object).intValue();
                throw new IndexOutOfBoundsException("Collection doesn't contain element at index " + this.b + ".");
            }
            case 0: 
        }
        RoomContinuation roomContinuation = (RoomContinuation)object;
        return WorkSpecDao_Impl.C(this.b, roomContinuation);
    }
}

/*
 * Holds a key and a time in milliseconds and, when invoked with a Continuation, passes all three
 * to WorkSpecDao_Impl.s with the key first and the time second.
 */
package androidx.work.impl.model;

import kotlin.jvm.functions.Function1;

import s1.Continuation;

public final class WorkSpecTimeCall implements Function1 {
    public final long timeMillis;
    public final String key;

    public WorkSpecTimeCall(long timeMillis, String key) {
        this.timeMillis = timeMillis;
        this.key = key;
    }

    @Override
    public final Object invoke(Object input) {


        Continuation connection = (Continuation) input;
        return WorkSpecDao_Impl.s(this.key, timeMillis, connection);
    }
}

/*
 * Pairs a DAO with one entity and, when invoked with a Continuation, passes the DAO, the entity
 * and the connection to a static call on that DAO's class chosen by kind: SystemIdInfoDao_Impl.e
 * for 0, WorkProgressDao_Impl.d for 1, and WorkSpecDao_Impl.t for anything else. The owner and
 * item fields must hold the matching DAO and entity types for the kind, or the casts in invoke
 * throw ClassCastException.
 */
package androidx.work.impl.model;

import kotlin.jvm.functions.Function1;

import s1.Continuation;

public final class DaoEntityCall implements Function1 {
    // selects which of the bundled calls invoke() makes
    public final int kind;
    public final Object owner;
    public final Object item;

    public DaoEntityCall(int kind, Object owner, Object item) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final Object invoke(Object input) {



        // Every branch forwards owner, then item, then the connection, so the target methods share
        // one argument order.
        switch (this.kind)
        {
            case 0:
            {


                final SystemIdInfoDao_Impl systemIdInfoDao_impl = (SystemIdInfoDao_Impl) owner;

                final Continuation connection = (Continuation) input;

                final SystemIdInfo systemIdInfo = (SystemIdInfo) item;

                return SystemIdInfoDao_Impl.e(
                        systemIdInfoDao_impl,
                        systemIdInfo,
                        connection
                );


            }


            case 1:
            {

                final WorkProgressDao_Impl workProgressDao_impl = (WorkProgressDao_Impl) owner;

                final WorkProgress workProgress = (WorkProgress) item;

                final Continuation connection = (Continuation) input;

                return WorkProgressDao_Impl.d(


                        workProgressDao_impl,

                        workProgress,

                        connection
                );

            }


            default:
            {

                WorkSpecDao_Impl workSpecDao_impl = (WorkSpecDao_Impl) owner;
                WorkSpec workSpec = (WorkSpec) item;

                Continuation connection = (Continuation) input;

                return WorkSpecDao_Impl.t(


                        workSpecDao_impl,

                        workSpec,


                        connection
                );


            }








        }






    }
}

/*
 * Binds a key and, when invoked with a Continuation, forwards the pair to one of four static calls
 * chosen by kind: DependencyDao_Impl.e for 0, SystemIdInfoDao_Impl.b for 1, WorkSpecDao_Impl.T for
 * 2, and WorkTagDao_Impl.b otherwise.
 */
package androidx.work.impl.model;

import kotlin.jvm.functions.Function1;

import s1.Continuation;

public final class DependencyIdSpecOrTagCall implements Function1 {
    // selects which of the bundled calls invoke() makes
    public final int kind;
    public final String key;

    public DependencyIdSpecOrTagCall(String key, int kind) {
        this.kind = kind;
        this.key = key;
    }

    @Override
    public final Object invoke(Object input) {



        // Because kind comes straight from the constructor, any value outside 0 to 2, such as 7 or
        // -1, reaches the WorkTagDao_Impl branch.
        switch (this.kind)
        {
            case 0:
            {


                final Continuation connection = (Continuation) input;

                return DependencyDao_Impl.e(this.key, connection);
            }

            case 1:
            {



                final Continuation connection = (Continuation) input;

                return SystemIdInfoDao_Impl.b(this.key, connection);
            }




            case 2:
            {



                final Continuation connection = (Continuation) input;

                return WorkSpecDao_Impl.T(this.key, connection);
            }


            default:
            {




                final Continuation connection = (Continuation) input;

                return WorkTagDao_Impl.b(this.key, connection);
            }



        }



    }
}

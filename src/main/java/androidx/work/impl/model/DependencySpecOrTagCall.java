/*
 * Binds a key and, once invoked with a Continuation, forwards both to a static call picked by
 * kind: 0 goes to DependencyDao_Impl.d, 1 to WorkSpecDao_Impl.e, and any other value to
 * WorkTagDao_Impl.c. The caller supplies kind directly, so an unexpected value silently takes the
 * WorkTagDao_Impl path.
 */
package androidx.work.impl.model;

import kotlin.jvm.functions.Function1;

import s1.Continuation;

public final class DependencySpecOrTagCall implements Function1 {
    // selects which of the bundled calls invoke() makes
    public final int kind;
    public final String key;

    public DependencySpecOrTagCall(String key, int kind) {
        this.kind = kind;
        this.key = key;
    }

    @Override
    public final Object invoke(Object input) {


        switch (this.kind)
        {
            case 0:
            {


                final Continuation connection = (Continuation) input;
                return DependencyDao_Impl.d(this.key, connection);
            }

            case 1:
            {




                final Continuation connection = (Continuation) input;

                return WorkSpecDao_Impl.e(this.key, connection);
            }


            default:
            {





                final Continuation connection = (Continuation) input;

                return WorkTagDao_Impl.c(this.key, connection);
            }

        }



    }
}

/*
 * Stores a key and two untyped values and, on invoke with a Continuation, forwards key, first,
 * second and connection in that order. Kind 0 reads the values as an A_2 and a RawWorkInfoDao_Impl
 * for RawWorkInfoDao_Impl.d; any other kind reads them as a List and a WorkSpecDao_Impl for
 * WorkSpecDao_Impl.M.
 */
package androidx.work.impl.model;

import kotlin.jvm.functions.Function1;

import androidx.room.A_2;

import java.util.List;

import s1.Continuation;

public final class RawWorkInfoOrWorkSpecCall implements Function1 {
    // selects which of the bundled calls invoke() makes
    public final int kind;

    /**
     * Cast only inside invoke, so a mismatch with kind shows up as a ClassCastException at call
     * time, not at construction.
     */
    public final Object first;

    public final Object second;


    public final String key;

    public RawWorkInfoOrWorkSpecCall(String key, Object first, Object second, int kind) {
        this.kind = kind;

        this.key = key;


        this.first = first;

        this.second = second;
    }

    @Override
    public final Object invoke(Object input) {


        switch (this.kind)
        {
            case 0:
            {



                final A_2 query = (A_2) this.first;


                final RawWorkInfoDao_Impl rawWorkInfoDao_impl = (RawWorkInfoDao_Impl) this.second;



                final Continuation connection = (Continuation) input;


                return RawWorkInfoDao_Impl.d(this.key, query, rawWorkInfoDao_impl, connection);

            }

            default:
            {


                final List list = (List) this.first;

                final WorkSpecDao_Impl workSpecDao_impl = (WorkSpecDao_Impl) this.second;



                final Continuation connection = (Continuation) input;


                return WorkSpecDao_Impl.M(this.key, list, workSpecDao_impl, connection);


            }

        }







    }
}

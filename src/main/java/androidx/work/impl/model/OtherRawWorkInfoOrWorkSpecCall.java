/*
 * Carries a key and two loosely typed values and, when invoked with a Continuation, hands all four
 * to RawWorkInfoDao_Impl.b when kind is 0 (values read as A_2 and RawWorkInfoDao_Impl) or to
 * WorkSpecDao_Impl.L otherwise (values read as List and WorkSpecDao_Impl).
 */
package androidx.work.impl.model;

import kotlin.jvm.functions.Function1;

import androidx.room.A_2;

import java.util.List;

import s1.Continuation;

public final class OtherRawWorkInfoOrWorkSpecCall implements Function1 {
    // selects which of the bundled calls invoke() makes
    public final int kind;


    public final Object first;


    public final Object second;

    public final String key;


    /**
     * The key always goes first in the forwarded call, followed by first, second and the
     * Continuation, whichever branch runs.
     */
    public OtherRawWorkInfoOrWorkSpecCall(String key, Object first, Object second, int kind) {

        this.kind = kind;


        this.key = key;


        this.first = first;
        this.second = second;
    }


    @Override
    public final Object invoke(Object input) {


        // Any kind other than 0 takes the default branch, so first must then hold a List.
        switch (this.kind)
        {
            case 0:
            {


                final A_2 query = (A_2) this.first;


                final RawWorkInfoDao_Impl rawWorkInfoDao_impl = (RawWorkInfoDao_Impl) this.second;




                final Continuation connection = (Continuation) input;


                return RawWorkInfoDao_Impl.b(this.key, query, rawWorkInfoDao_impl, connection);
            }


            default:
            {
                final List list = (List) this.first;

                final WorkSpecDao_Impl workSpecDao_impl = (WorkSpecDao_Impl) this.second;



                final Continuation connection = (Continuation) input;


                return WorkSpecDao_Impl.L(this.key, list, workSpecDao_impl, connection);
            }


        }



    }
}

/*
 * Binds a key to one helper object and forwards both with a Continuation: the (String, b_2)
 * constructor sets kind 0 and routes to WorkSpecDao_Impl.R with the value before the key, while
 * the (String, WorkSpecDao_Impl) constructor sets kind 1 and routes to WorkSpecDao_Impl.Q with the
 * key first.
 */
package androidx.work.impl.model;

import kotlin.jvm.functions.Function1;

import androidx.work.b_2;

import s1.Continuation;

public final class WorkSpecKeyCall implements Function1 {
    // selects which of the bundled calls invoke() makes
    public final int kind;
    /**
     * Typed as Object because it holds a b_2 for kind 0 and a WorkSpecDao_Impl for kind 1.
     */
    public final Object dao;
    public final String key;

    public WorkSpecKeyCall(String key, b_2 value) {



        this.kind = 0;

        this.dao = value;
        this.key = key;


    }

    public WorkSpecKeyCall(String key, WorkSpecDao_Impl workSpecDao_Impl)
    {
        this.kind=1;


        this.key = key;



        this.dao = workSpecDao_Impl;

    }

    @Override
    public final Object invoke(Object input) {


        switch (this.kind) {

            case  0:
            {

                b_2 value = (b_2) this.dao;

                final Continuation connection = (Continuation) input;



                return WorkSpecDao_Impl.R(value, this.key, connection);
            }



            default:
                {


                    final WorkSpecDao_Impl workSpecDao_impl = (WorkSpecDao_Impl) this.dao;


                    final Continuation connection = (Continuation) input;

                    return WorkSpecDao_Impl.Q(key, workSpecDao_impl, connection);
                }






        }


    }


}

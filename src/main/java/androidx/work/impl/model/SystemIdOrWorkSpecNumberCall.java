/*
 * Binds a key and an int and, when invoked with a Continuation, forwards key, number and
 * connection in that order either to SystemIdInfoDao_Impl.d or to WorkSpecDao_Impl.f.
 */
package androidx.work.impl.model;

import kotlin.jvm.functions.Function1;

import s1.Continuation;

public final class SystemIdOrWorkSpecNumberCall implements Function1 {
    // selects which of the bundled calls invoke() makes
    public final int kind;
    public final int number;
    public final String key;

    /**
     * Constructor argument order selects the branch: (String, int) sets kind 0 for
     * SystemIdInfoDao_Impl.d, while the (int, String) constructor sets kind 1 for
     * WorkSpecDao_Impl.f.
     */
    public SystemIdOrWorkSpecNumberCall(String key, int number) {

        this.kind=0;

        this.key = key;
        this.number = number;
    }

    public SystemIdOrWorkSpecNumberCall(int number, String key)
    {


        this.kind=1;


        this.number = number;
        this.key = key;



    }

    @Override
    public final Object invoke(Object input) {


        switch (this.kind)
        {
            case 0:
            {






                final Continuation connection = (Continuation) input;


                return SystemIdInfoDao_Impl.d(this.key, this.number, connection);
            }

            default:
            {




                final Continuation connection = (Continuation) input;


                return WorkSpecDao_Impl.f(this.key, this.number, connection);
            }



        }


    }
}

/*
 * Holds two untyped values whose roles depend on kind. Kinds 0 and 1 forward the pair with a
 * Continuation to WorkNameDao_Impl.c or WorkSpecDao_Impl.S; the default kind treats the pair as an
 * Executor and a Callback and, given a SignalCredentialStateResponse, schedules a task on that
 * executor and returns Unit.INSTANCE right away.
 */
package androidx.work.impl.model;

import kotlin.jvm.functions.Function1;

import com.google.android.gms.identitycredentials.SignalCredentialStateResponse;

import j0.CallbackTask;

import D0.ResultHolder;

import d0.Callback;

import kotlin.Unit;

import s1.Continuation;

import w0.Marker;

import java.util.concurrent.Executor;

public final class WorkNameSpecOrCredentialCall implements Function1 {
    // selects which of the bundled calls invoke() makes
    public final int kind;
    public final Object first;
    public final Object second;

    public WorkNameSpecOrCredentialCall(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object input) {



        switch (this.kind) {
            case 0: {



                final WorkNameDao_Impl workNameDao_impl = (WorkNameDao_Impl) this.first;


                final WorkName workName = (WorkName) this.second;


                final Continuation connection = (Continuation) input;


                return WorkNameDao_Impl.c(workNameDao_impl, workName, connection);
            }
            case 1: {


                String string = (String) this.first;

                WorkSpecDao_Impl workSpecDao_Impl = (WorkSpecDao_Impl) this.second;


                final Continuation connection = (Continuation) input;

                return WorkSpecDao_Impl.S(string, workSpecDao_Impl, connection);

            }
            default: {





                        final Executor executor = (Executor) this.first;

                        final Callback callback = (Callback) this.second;

                        final SignalCredentialStateResponse signalCredentialStateResponse = (SignalCredentialStateResponse) input;


                // A null response takes a separate path that schedules a CallbackTask for the
                // callback rather than the holder-carrying task below.
                if (signalCredentialStateResponse == null)

                {
                    executor.execute(


                            new CallbackTask(callback, 1)

                    );

                    return Unit.INSTANCE;
                }
                // The response itself is not placed in the holder here; a fresh ResultHolder is
                // handed with the callback to the task that runs on the executor.
                final ResultHolder resultHolder = new ResultHolder();




                executor.execute(


                        new androidx.fragment.app.d_2(9, callback, resultHolder)


                        );



                return Unit.INSTANCE;
            }

        }


    }

    /**
     * This constructor fixes kind at 2, so invoke always takes the executor-and-callback branch.
     */
    public WorkNameSpecOrCredentialCall(Executor executor, Marker marker, Callback callback) {
        this.kind = 2;
        this.first = executor;
        this.second = callback;
    }
}

/*
 * Packs a key and a millisecond time for one of two deferred calls, and the constructor used picks
 * which: the (long, String) form sets kind 0 and routes a Continuation to WorkSpecDao_Impl.w,
 * while the (String, long) form sets kind 1 and routes an ExitRecord to
 * KcOwnProcessExitSummary.isGraphicsCrashRecord.
 */
package androidx.work.impl.model;

import kotlin.jvm.functions.Function1;

import com.galrafen.kingcinema.app.KcOwnProcessExitSummary;

import s1.Continuation;

public final class OtherWorkSpecTimeOrCrashRecordCall implements Function1 {
    // selects which of the bundled calls invoke() makes
    public final int kind;
    public final long timeMillis;
    public final String key;


    public OtherWorkSpecTimeOrCrashRecordCall(long timeMillis, String key)
    {

        this.kind=0;


        this.timeMillis = timeMillis;
        this.key = key;
    }


    @Override
    public final Object invoke(final Object input) {


        // Only the two constructors set kind, so it is always 0 or 1 and the default branch
        // handles exactly the (String, long) case.
        switch (this.kind)
        {
            case 0:
            {

                final Continuation connection = (Continuation) input;
                return WorkSpecDao_Impl.w(this.key, this.timeMillis, connection);
            }

            default:
            {


                final KcOwnProcessExitSummary.ExitRecord exitRecord = (KcOwnProcessExitSummary.ExitRecord) input;

                return KcOwnProcessExitSummary.isGraphicsCrashRecord(this.key, this.timeMillis, exitRecord);
            }


        }



    }



    public OtherWorkSpecTimeOrCrashRecordCall(String key, long timeMillis) {

        this.kind=1;

        this.key = key;
        this.timeMillis = timeMillis;
    }
}

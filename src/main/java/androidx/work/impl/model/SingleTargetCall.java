/*
 * Wraps one target object and, when invoked, combines it with the argument according to kind: a
 * name string with a Continuation for WorkNameDao_Impl.b, a network monitor with a Runnable for
 * executeOnWorker, a message-channel reply with a Result for
 * FirebaseAnalyticsHostApi.Companion.u, or, for any other kind, a Collection used to turn an
 * element into text.
 */
package androidx.work.impl.model;

import kotlin.jvm.functions.Function1;

import com.galrafen.kingcinema.app.KcNetworkChangeMonitor;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.firebase.analytics.FirebaseAnalyticsHostApi;

import kotlin.Result;

import o3.Collection;

import s1.Continuation;

public final class SingleTargetCall implements Function1 {
    // selects which of the bundled calls invoke() makes
    public final int kind;
    public final Object target;


    public SingleTargetCall(Object target, int kind) {


        this.kind=kind;


        this.target = target;




    }

    @Override
    public final Object invoke(Object input) {



        switch (this.kind)
        {
            case 0:
            {


                final String string = (String) this.target;

                final Continuation connection = (Continuation) input;

                return WorkNameDao_Impl.b(string, connection);
            }
            case 1:
            {


                final KcNetworkChangeMonitor kcNetworkChangeMonitor = (KcNetworkChangeMonitor) this.target;

                final Runnable runnable = (Runnable) input;

                return KcNetworkChangeMonitor.executeOnWorker(kcNetworkChangeMonitor, runnable);
            }
            case 2:
            {



                final BasicMessageChannel.Reply reply = (BasicMessageChannel.Reply) this.target;
                final Result outcome=(Result)input;


                return FirebaseAnalyticsHostApi.Companion.u(reply, outcome);

            }

            default:
            {


                // renders one element of a collection, guarding against self-reference
                Collection collection = (Collection) this.target;

              // Identity, not equals, is tested, so only the very same collection instance gets
              // the marker; null and every other element go through String.valueOf, so null yields
              // "null".
              return input == collection ? "(this Collection)" : String.valueOf(input);

            }





        }


    }
}

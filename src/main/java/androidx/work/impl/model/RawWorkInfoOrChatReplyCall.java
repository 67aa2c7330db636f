/*
 * Holds three untyped values and, according to kind, uses them either as a key, A_2 and
 * RawWorkInfoDao_Impl for RawWorkInfoDao_Impl.c with a Continuation, or as a Context, a chat reply
 * and an AtomicBoolean for KcChatNotificationReplyReceiver.sendReplyAndFinish with a Function0. The
 * argument passed to invoke must match the branch: a Continuation for kind 0, a Function0 for any
 * other kind.
 */
package androidx.work.impl.model;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

import android.content.Context;

import androidx.room.A_2;

import com.galrafen.kingcinema.app.KcChatNotificationReplyReceiver;
import com.galrafen.kingcinema.app.KcChatNotifications;

import java.util.concurrent.atomic.AtomicBoolean;

import s1.Continuation;

public final class RawWorkInfoOrChatReplyCall implements Function1 {
    // selects which of the bundled calls invoke() makes
    public final int kind;


    public final Object first;


    public final Object second;
    public final Object third;

    public RawWorkInfoOrChatReplyCall(Object first, Object second, Object third, int kind)
    {
        this.kind = kind;


        this.first = first;

        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke(Object input) {



        switch (this.kind)
        {
            case 0:
            {


                String key = (String) this.first;

                A_2 query = (A_2) this.second;

                RawWorkInfoDao_Impl rawWorkInfoDao_Impl = (RawWorkInfoDao_Impl) this.third;

                Continuation connection = (Continuation) input;


                return RawWorkInfoDao_Impl.c(key, query, rawWorkInfoDao_Impl, connection);

            }

            default:
            {

                final Context context =(Context) this.first;

                final KcChatNotifications.Reply reply = (KcChatNotifications.Reply) this.second;

                // The AtomicBoolean is passed by reference, so the instance the creator holds is
                // the one sendReplyAndFinish receives, and any change it makes is visible to that
                // creator.
                final AtomicBoolean atomicBoolean = (AtomicBoolean) this.third;

                final Function0 thunk = (Function0) input;



                return KcChatNotificationReplyReceiver.sendReplyAndFinish(

                        context,

                        reply,
                        atomicBoolean,

                        thunk
                );


            }




        }


    }
}

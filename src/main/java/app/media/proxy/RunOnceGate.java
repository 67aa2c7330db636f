package app.media.proxy;

import com.galrafen.kingcinema.app.Action;

/** Runs the four steps at most once; each later step runs even if an earlier one throws. */
public final class RunOnceGate {
    public boolean ran;

    public synchronized void runAllOnce(
        Action free,
        androidx.work.impl.d_2 afterFree,
        androidx.work.impl.f_2 afterDetach,
        androidx.work.impl.g_2 release
    ) {
        if (ran) return;
        // Set before any step runs, so a throw from a step or a second caller never runs them
        // again.
        ran = true;
        try {
            free.invoke();
        } finally {
            try {
                afterFree.invoke();
            } finally {
                try {
                    afterDetach.invoke();
                } finally {
                    release.invoke();
                }
            }
        }
    }
}

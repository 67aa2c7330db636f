/*
 * Waits on a background work result that carries a downloaded image's file path. It decodes that
 * file into a Bitmap, stores it on the shared player state and passes it to the notification's
 * bitmap callback. When the work reaches SUCCEEDED, CANCELLED or FAILED, the observer kept under
 * the work's id is taken out of the state's observer map and detached from the work manager's live
 * data for that id.
 */
package app.media.proxy;

import work.WorkInfoLiveData;
import work.WorkRequestHandle;
import work.WorkResult;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.lifecycle.Observer;
import androidx.media3.ui.PlayerNotificationManager;

import java.util.UUID;

import uz.shs.better_player_plus.BetterPlayerCore;

/**
 * Hands the downloaded notification image to the bitmap callback and stops
 * observing once the work has finished.
 */
public final class ArtworkLoadObserver implements Observer {
    public final BetterPlayerCore playerState;
    public final WorkInfoLiveData workRequest;
    public final PlayerNotificationManager.BitmapCallback bitmapCallback;

    public ArtworkLoadObserver(
        BetterPlayerCore playerState,
        WorkInfoLiveData workRequest,
        PlayerNotificationManager.BitmapCallback bitmapCallback
    ) {
        this.playerState = playerState;
        this.workRequest = workRequest;
        this.bitmapCallback = bitmapCallback;
    }

    @Override
    public final void onChanged(Object value) {
        WorkResult workResult = (WorkResult)value;
        // The handle's id is the key both for the observer map and for finding the live data to
        // detach from.
        WorkRequestHandle workRequest = (WorkRequestHandle)this.workRequest;
        PlayerNotificationManager.BitmapCallback bitmapCallback = this.bitmapCallback;

        if (workResult != null) {
            try {
                WorkResult.WorkState state = workResult.state;
                BetterPlayerCore playerState = this.playerState;

                if (state == WorkResult.WorkState.SUCCEEDED) {
                    String imagePath = workResult.outputData.getString("filePath");
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    // The result is stored even when decoding returned null, so a failed decode
                    // clears any earlier bitmap; the callback only ever receives a non-null
                    // bitmap.
                    playerState.bitmap = bitmap;
                    if (bitmap != null) bitmapCallback.onBitmap(bitmap);
                }

                if (state == WorkResult.WorkState.SUCCEEDED
                    || state == WorkResult.WorkState.CANCELLED
                    || state == WorkResult.WorkState.FAILED
                ) {
                    UUID uuid = workRequest.getId();

                    // Removing from the map before detaching means a second terminal update finds
                    // no entry and does nothing.
                    Observer<WorkResult> observer = playerState.workerObserverMap.remove(uuid);
                    if (observer != null) {
                        playerState.workManager.getWorkInfoByIdLiveData(uuid).removeObserver(observer);
                    }
                }
            } catch (Exception exception) {
                // Any exception is logged and swallowed; if it happens before the removal step,
                // the observer stays attached.
                Log.e("BetterPlayer", "Image select error: " + exception);
            }
        }
    }
}

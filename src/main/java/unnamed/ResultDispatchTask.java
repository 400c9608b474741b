/*
 * Runs on the UI thread to deliver one bridge reply and then any follow-up. A player.reload
 * activity schedules MainActivityAction 1. An exit request or a player.exit activity schedules
 * MainActivityAction 2. Each is posted on the main looper 150 ms after the reply.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.tuxia.player.MainActivity;

public final class ResultDispatchTask implements Runnable {
    public final MainActivity activity;
    public final ResponseCallback callback;
    public final String response;
    public final String activityId;
    public final boolean exitRequested;

    public ResultDispatchTask(MainActivity mainActivity, ResponseCallback responseCallback, String response, String activityId, boolean exitRequested) {
        activity = mainActivity;
        callback = responseCallback;
        this.response = response;
        this.activityId = activityId;
        this.exitRequested = exitRequested;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = activity;
        ResponseCallback responseCallback = callback;
        // Checked again because the activity can be destroyed between posting this task and
        // running it.
        if (mainActivity.destroyed) {
            return;
        }
        // The reply is sent first and the actions are delayed, so the page has its answer before a
        // reload or exit runs.
        responseCallback.reply(response);
        if ("player.reload".equals(activityId)) {
            Handler handler = new Handler(Looper.getMainLooper());
            MainActivityAction mainActivityAction = new MainActivityAction(mainActivity, 1);
            handler.postDelayed(mainActivityAction, 150L);
        }
        if (exitRequested || "player.exit".equals(activityId)) {
            Handler handler = new Handler(Looper.getMainLooper());
            MainActivityAction mainActivityAction = new MainActivityAction(mainActivity, 2);
            handler.postDelayed(mainActivityAction, 150L);
        }
    }
}

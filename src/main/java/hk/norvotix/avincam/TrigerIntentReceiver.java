/*
 * Starts MainActivity when the VGA input broadcast reports a press (keydown true); a release is
 * handled by MainActivity's own receiver, which closes it.
 */
package hk.norvotix.avincam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TrigerIntentReceiver extends BroadcastReceiver {
    private static final String TAG = "TigerIntentReceiver";
    // define name for action what trigers us
    private static final String ACTION_TV_INPUT_VGA_1 =
            "android.intent.action.TV_INPUT_VGA_1";
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_TV_INPUT_VGA_1)) {
            boolean level = intent.getExtras().getBoolean("keydown");
            Log.d(TAG, "get action");
            if (level) {
                // input pressed: start the camera activity
                Intent starterIntent = new Intent(context,MainActivity.class);
                // NEW_TASK is required because the start comes from a receiver context, not from
                // an activity.
                starterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(starterIntent);
            }
        }
    }
}

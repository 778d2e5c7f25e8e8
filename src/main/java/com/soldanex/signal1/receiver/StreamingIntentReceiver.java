/*
 * Turns system audio broadcasts into commands for the streaming service. When audio becomes noisy,
 * as when headphones are unplugged, it shows a short toast and sends the stop action. A media
 * button press sends stop for play/pause, stop or pause, and sends play for play. Each command is
 * an intent whose action is the streaming service's package name plus a suffix, limited to this
 * app's package.
 */
package com.soldanex.signal1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.renvolia.framework.utils.Log;
import com.soldanex.signal1.BauerStreamingService;

public class StreamingIntentReceiver extends BroadcastReceiver {

    /**
     * Override of the BroadcastReceiver onReceive
     * @param context Context The context of the calling process
     * @param intent Intent The intent passed to the activity/service/receiver
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("StreamingIntentReceiver onReceive()");
        if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            Toast.makeText(context, "Headphones disconnected.", Toast.LENGTH_SHORT).show();
            // Action names are built from the service's package, e.g.
            // "com.soldanex.signal1.action.STOP". setPackage keeps the intent within this app.
            Intent intent1 = new Intent(BauerStreamingService.class.getPackage().getName() + ".action.STOP");
            intent1.setPackage(context.getPackageName());
            context.startService(intent1);
        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            Log.e("ACTION_MEDIA_BUTTON");
            KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // Only the press is acted on, not the release, so one push of a button sends one
            // command.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) return;
            switch (keyEvent.getKeyCode()) {
                // Play/pause is handled like stop and pause, so these buttons never resume
                // playback here.
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    Log.e(BauerStreamingService.class.getPackage().getName() + ".action.STOP");
                    Log.e("KEYCODE_MEDIA_STOP");
                    Intent intent2 = new Intent(BauerStreamingService.class.getPackage().getName() + ".action.STOP");
                    intent2.setPackage(context.getPackageName());
                    context.startService(intent2);
                    break;
                // Play is the only key that sends the play action.
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    Log.e("KEYCODE_MEDIA_PLAY");
                    Intent intent1 = new Intent(BauerStreamingService.class.getPackage().getName() + ".action.PLAY");
                    intent1.setPackage(context.getPackageName());
                    context.startService(intent1);
                    break;
                // Any other key is only logged.
                default:
                    Log.e("KEYCODE_MEDIA_??? : " + keyEvent.getKeyCode());
            }
        }
    }

}

/*
 * Keeps at most one pending prank and launches PrankActivity when its delay expires. SetupActivity
 * binds to it and sends Messenger messages: what 101 carries sound, vibration, prank id and delay
 * and schedules a launch, and what 102 cancels. The timer field is read and written from the
 * message handler and from the Timer's own thread, so every access goes through the service's
 * monitor.
 */
package mobi.obvalia.android.scaryprank;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Service which can communicate with 'instances' of other Activities like SetupActivity.
 */
public class PrankService extends Service {


    /**
     * The pending prank's timer, or null when nothing is pending; guarded by the service's lock.
     */
    private Timer timer;

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101: {
                    Bundle extras = msg.getData();
                    // Bundle getters return false, 0 and 0 for missing keys, so a message without
                    // a delay fires at once.
                    startPrank(extras.getBoolean("mobi.obvalia.android.scaryprank.SoundToggle")
                            , extras.getBoolean("mobi.obvalia.android.scaryprank.VibrateToggle")
                            , extras.getInt("mobi.obvalia.android.scaryprank.PrankId")
                            , extras.getLong("mobi.obvalia.android.scaryprank.TimeToWait"));
                    break;
                }
                case 102: {
                    cancelPrank();
                    break;
                }
                default: super.handleMessage(msg);
            }
        }
    }

    /**
     * The Handler is built on the thread that creates the service, so incoming messages run on
     * that thread's looper.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());


    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same binder, so all messages reach this one handler.
        return messenger.getBinder();
    }

    private synchronized void cancelPrank() {
        if(timer != null) {
            timer.cancel();
            timer = null;
            // The toast appears only when a prank was really pending, so the cancel sent on every
            // setup resume is silent otherwise.
            Toast.makeText(this, R.string.canceled_text, Toast.LENGTH_LONG).show();
        }
    }

    private synchronized void startPrank(final boolean sound, final boolean vibrate, final int prank, long timeToWait) {
        // A prank still pending is replaced, so only the newest one fires and can be cancelled.
        if(timer != null) {
            timer.cancel();
        }
        // A cancelled Timer cannot schedule again, so each prank gets a new one.
        this.timer = new Timer();
        // This local copy lets the task later tell whether the field still holds its own timer.
        final Timer prankTimer = this.timer;
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Intent startPrank = new Intent(PrankService.this, PrankActivity.class);
                // Needed to start an activity from a service context, which has no task of its
                // own.
                startPrank.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle extra = new Bundle();
                extra.putBoolean("mobi.obvalia.android.scaryprank.SoundToggle", sound);
                extra.putBoolean("mobi.obvalia.android.scaryprank.VibrateToggle", vibrate);
                extra.putInt("mobi.obvalia.android.scaryprank.PrankId", prank);
                startPrank.putExtras(extra);
                startActivity(startPrank);

                // Clearing the field after firing makes a later cancel a no-op, so no toast is
                // shown. A newer timer stored meanwhile is kept.
                synchronized (PrankService.this) {
                    if(timer == prankTimer) {
                        timer = null;
                    }
                }
            }
        }, timeToWait);
    }
}

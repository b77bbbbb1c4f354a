/*
 * Shows a full-screen scary image with a fade-in, an optional two-second vibration and an optional
 * scream, then closes as soon as it leaves the foreground. onCreate sets the window flags and
 * looks up the vibrator, animation and image once. onResume reads the prank id and both toggles
 * from the launching intent and plays them out each time it runs. onPause stops vibration,
 * releases the player and finishes. The intent keys are the ones PrankService puts into its launch
 * intent.
 */
package mobi.obvalia.android.scaryprank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * Shows the prank.
 */
public class PrankActivity extends Activity {

    private ImageView imagePrank;

    private Vibrator vibratorService;

    private Animation animFadeIn;

    private MediaPlayer mediaPlayer;

    /**
     * Fallback id when the intent has no prank extra; with the two toggles it gives prank 0 with
     * sound and vibration.
     */
    private int prankId = 0;

    private boolean soundToggle = true;

    private boolean vibratorToggle = true;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the hardware volume keys adjust the media stream, which is the stream the scream
        // plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.act_prank);

        // prevent the screen from going dark and show the prank above the lock screen
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        this.vibratorService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        this.animFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        this.imagePrank = findViewById(R.id.image_prank);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intentWithExtras = getIntent();
        if(intentWithExtras != null) {
            // Each field's current value is passed as the default, so a missing extra leaves that
            // field unchanged.
            prankId = intentWithExtras.getIntExtra("mobi.obvalia.android.scaryprank.PrankId", prankId);
            soundToggle = intentWithExtras.getBooleanExtra("mobi.obvalia.android.scaryprank.SoundToggle",soundToggle);
            vibratorToggle = intentWithExtras.getBooleanExtra("mobi.obvalia.android.scaryprank.VibrateToggle", vibratorToggle);
        }

        // do we even have to vibrate ...
        if(vibratorToggle) {
            // Vibrates for 2000 ms; onPause cancels it early if the screen is left sooner.
            vibratorService.vibrate(2000);
        }

        int drawableRessource;
        int soundRessource;
        // Ids 0 to 3 are the values in Config.PRANKS; any other id falls back to the same image
        // and sound as 0.
        switch (prankId) {
            case 0: {
                drawableRessource = R.drawable.scary_girl;
                soundRessource = R.raw.women_scream1;
                break;
            }
            case 1: {
                drawableRessource = R.drawable.bad_santa;
                soundRessource = R.raw.hohoho;
                break;
            }
            case 2: {
                drawableRessource = R.drawable.demon;
                soundRessource = R.raw.man_scream1;
                break;
            }
            case 3: {
                drawableRessource = R.drawable.zombie_girl;
                soundRessource = R.raw.women_scream1;
                break;
            }

            default: {
                drawableRessource = R.drawable.scary_girl;
                soundRessource = R.raw.women_scream1;
            }
        }

        // do we even have to play a sound ...
        if(soundToggle) {
            // Releases any player from an earlier resume so two screams never overlap.
            resetMediaPlayer();
            mediaPlayer = MediaPlayer.create(this, soundRessource);
            try {
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
                // A failure to start playback is rethrown unchecked, which crashes the activity
                // instead of continuing silently.
                throw new RuntimeException(e);
            }
        }

        imagePrank.setImageResource(drawableRessource);
        // The image is set before the fade-in starts, so the animation always runs on the chosen
        // picture.
        imagePrank.startAnimation(animFadeIn);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(this.vibratorService != null)
            this.vibratorService.cancel();

        resetMediaPlayer();
        // Finishing here makes the prank one-shot: leaving the screen ends it instead of keeping
        // it in the back stack.
        finish();
    }

    private void resetMediaPlayer() {
        if(mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Opens the setup screen without finishing here; onPause then finishes this activity once
        // it is covered.
        startActivity(new Intent(this, SetupActivity.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below API level 5 the platform never calls onBackPressed, so the first Back press is
        // routed to it by hand and key repeats are ignored.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }

        return super.onKeyDown(keyCode, event);
    }
}

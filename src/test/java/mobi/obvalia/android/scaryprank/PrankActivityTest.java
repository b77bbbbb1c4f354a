/*
 * Checks PrankActivity: the prank's image, fade-in, sound and vibration, the sound and vibration
 * toggles, and what pause and back do. Each test starts from Host.prepare(). The start intent
 * either comes from the full setup-to-service path or is built by prank() with the same extras.
 * MediaPlayer creation is observed through ShadowMediaPlayer's create listener, which records the
 * last created player in a field.
 */
package mobi.obvalia.android.scaryprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Vibrator;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class PrankActivityTest {

    private Application app;

    /**
     * Stays null unless the activity creates a MediaPlayer; the sound-off test relies on this.
     */
    private ShadowMediaPlayer player;

    @Before
    public void prepareHost() throws Exception {
        Host.prepare();
        app = RuntimeEnvironment.getApplication();
        // Every media source reports a 10000 ms duration and no preparation delay, so a player can
        // prepare and start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    private ShadowVibrator vibrator() {
        return shadowOf(app.getSystemService(Vibrator.class));
    }

    /**
     * Builds the start intent directly, with the same extra keys the service puts on the fired
     * intent, so the setup screen and the wait are skipped.
     */
    private static Intent prank(int prankId, boolean sound, boolean vibrate) {
        return new Intent(RuntimeEnvironment.getApplication(), PrankActivity.class)
                .putExtra("mobi.obvalia.android.scaryprank.PrankId", prankId)
                .putExtra("mobi.obvalia.android.scaryprank.SoundToggle", sound)
                .putExtra("mobi.obvalia.android.scaryprank.VibrateToggle", vibrate);
    }

    @Test
    public void firedPrankShowsImageWithFadeInPlaysSoundAndVibrates() throws Exception {
        // Goes through the whole path: the setup button hands the stored choices to the service,
        // whose timer later starts PrankActivity. Host.await idles the looper for up to 10 seconds
        // until that intent appears.
        Host.launch().get().findViewById(R.id.button_start_prank).performClick();
        Intent fired = Host.await(10000, () -> shadowOf(app).getNextStartedActivity());

        PrankActivity activity = Robolectric.buildActivity(PrankActivity.class, fired).setup().get();

        ImageView image = activity.findViewById(R.id.image_prank);
        // The test expects the prank picked by the setup screen's defaults to show scary_girl and
        // play women_scream1.
        assertEquals(R.drawable.scary_girl, shadowOf(image.getDrawable()).getCreatedFromResId());
        // The fade-in must be the first animation on the image, and the vibrator must be running
        // for 2000 ms.
        assertTrue(shadowOf(image).getAnimations().get(0) instanceof AlphaAnimation);
        assertEquals(R.raw.women_scream1, player.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(vibrator().isVibrating());
        assertEquals(2000, vibrator().getMilliseconds());
        int flags = activity.getWindow().getAttributes().flags;
        // Both flags must be set, so the prank window keeps the screen on and shows over the lock
        // screen.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
    }

    @Test
    public void soundOffPlaysNothingAndVibrationOffDoesNotVibrate() {
        Robolectric.buildActivity(PrankActivity.class, prank(2, false, false)).setup();

        // No create-listener call means no MediaPlayer was made at all, not merely one left
        // unstarted.
        assertNull(player);
        assertFalse(vibrator().isVibrating());
    }

    @Test
    public void pauseStopsSoundAndVibrationAndClosesAndBackOpensSetup() {
        ActivityController<PrankActivity> controller =
                Robolectric.buildActivity(PrankActivity.class, prank(3, true, true)).setup();

        controller.pause();
        assertFalse(vibrator().isVibrating());
        // END means the player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        // Pausing also finishes the activity, so leaving the prank ends it.
        assertTrue(controller.get().isFinishing());

        // Back must leave SetupActivity as the next started activity.
        controller.get().onBackPressed();
        Intent setup = shadowOf(app).getNextStartedActivity();
        assertNotNull(setup);
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
    }
}

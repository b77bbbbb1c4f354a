/*
 * Checks SetupActivity end to end through Host. It covers the fonts, spinners and radio buttons,
 * how choices are stored in default SharedPreferences and read back, and the start button's
 * hand-off to PrankService. It also covers cancel on reopen, the options menu, the rate prompt
 * kept in appraterPreferences, and the order of ad SDK calls. Each test begins with
 * Host.prepare(), which returns the service binder so tests can also send messages that no screen
 * sends. Stored values are committed before a launch, and Host.idle() follows screen changes so
 * that work posted to the main looper has run before anything is checked.
 */
package mobi.obvalia.android.scaryprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import mobi.obvalia.android.scaryprank.view.helper.DialogHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    /**
     * The app's store page, which the rate prompt's positive button must open.
     */
    private static final String STORE_PAGE =
            "https://play.google.com/store/apps/details?id=mobi.obvalia.android.scaryprank";

    private Application app;

    /**
     * PrankService's binder from Host.prepare(), used to send messages to the service directly.
     */
    private IBinder service;

    /**
     * Default preferences holding prankId, sound, vibrator and timeToWait.
     */
    private SharedPreferences choices;

    /**
     * Rate prompt state: launchCount, dateLastLaunch and dontShowAgain.
     */
    private SharedPreferences rater;

    @Before
    public void prepareHost() throws Exception {
        service = Host.prepare();
        app = RuntimeEnvironment.getApplication();
        choices = PreferenceManager.getDefaultSharedPreferences(app);
        rater = app.getSharedPreferences("appraterPreferences", Context.MODE_PRIVATE);
    }

    private static <T extends android.view.View> T view(SetupActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static Spinner prankSpinner(SetupActivity activity) {
        return view(activity, R.id.spinner_prank_id);
    }

    private static Spinner waitSpinner(SetupActivity activity) {
        return view(activity, R.id.spinner_time_to_wait);
    }

    /**
     * commit() writes synchronously, so a launch right after it reads these values.
     */
    private void storeChoices(int prankId, boolean sound, boolean vibrator, long timeToWait) {
        choices.edit().putInt("prankId", prankId).putBoolean("sound", sound)
                .putBoolean("vibrator", vibrator).putLong("timeToWait", timeToWait).commit();
    }

    /**
     * Sets the launch count and moves the last launch back by whole days. The 24L keeps the
     * product long, so a daysAgo of 2 puts it 172,800,000 ms before now.
     */
    private void rateDue(long launchCount, long daysAgo) {
        rater.edit().putLong("launchCount", launchCount)
                .putLong("dateLastLaunch", System.currentTimeMillis() - daysAgo * 24L * 60 * 60 * 1000)
                .commit();
    }

    /**
     * Pausing and then resuming re-runs the activity's resume work, such as the rate check and the
     * Vungle calls, without recreating the activity. Idling lets posted work, such as showing a
     * dialog, finish.
     */
    private static void resumeAgain(ActivityController<SetupActivity> controller) {
        controller.pause().resume();
        Host.idle();
    }

    /**
     * Keeps only entries with the given tags, in log order, and cuts each message at its first
     * "(". For example, a logged "init(…)" under VunglePub becomes "VunglePub:init".
     */
    private static String logsOf(String... tags) {
        return ShadowLog.getLogs().stream().filter(log -> Arrays.asList(tags).contains(log.tag))
                .map(log -> log.tag + ":" + log.msg.replaceAll("\\(.*", "")).collect(Collectors.joining(" "));
    }

    @Test
    public void launcherOpensTheSetupScreenWithItsFontPranksWaitTimesAndStoredChoices() throws Exception {
        // Prank id 3 and wait index 3 must come back as "Zombie girl" and "1 minute", with sound
        // off and vibrator on.
        storeChoices(3, false, true, Config.WAIT_TIMES[3]);

        SetupActivity activity = Host.launch().get();

        // Each label and the start button must use the Horrorfind font family.
        for (int id : new int[]{R.id.text_view_which_prank, R.id.text_view_sound_effects,
                R.id.text_view_vibration_effects, R.id.text_view_time_to_wait, R.id.button_start_prank}) {
            TextView label = view(activity, id);
            assertEquals("Horrorfind.ttf", shadowOf(label.getTypeface()).getFontDescription().getFamilyName());
        }
        // Three pranks are offered, and the wait spinner lists every entry of Config.WAIT_TIMES,
        // with position 7 shown as "1 hour".
        assertEquals(3, prankSpinner(activity).getCount());
        assertEquals("Zombie girl", prankSpinner(activity).getSelectedItem());
        assertEquals(Config.WAIT_TIMES.length, waitSpinner(activity).getCount());
        assertEquals("1 minute", waitSpinner(activity).getSelectedItem());
        assertEquals("1 hour", waitSpinner(activity).getItemAtPosition(7));
        assertTrue(((RadioButton) view(activity, R.id.radio_button_sound_off)).isChecked());
        assertTrue(((RadioButton) view(activity, R.id.radio_button_vibrator_on)).isChecked());
    }

    @Test
    public void eachChangeIsSavedAndShownWhenTheScreenOpensAnew() throws Exception {
        SetupActivity activity = Host.launch().get();

        // Spinner position 1 stands for prank id 2, so the stored id differs from the position.
        prankSpinner(activity).setSelection(1);
        waitSpinner(activity).setSelection(7);
        ((RadioButton) view(activity, R.id.radio_button_sound_off)).performClick();
        ((RadioButton) view(activity, R.id.radio_button_vibrator_off)).performClick();
        // Lets the posted selection and click work run before the stored values are read.
        Host.idle();

        assertEquals(2, choices.getInt("prankId", -1));
        assertEquals(Config.WAIT_TIMES[7], choices.getLong("timeToWait", -1));
        assertFalse(choices.getBoolean("sound", true));
        assertFalse(choices.getBoolean("vibrator", true));

        // A fresh launch reads the stored choices back into the same positions and buttons.
        SetupActivity reopened = Host.launch().get();
        assertEquals(1, prankSpinner(reopened).getSelectedItemPosition());
        assertEquals(7, waitSpinner(reopened).getSelectedItemPosition());
        assertTrue(((RadioButton) view(reopened, R.id.radio_button_sound_off)).isChecked());
        assertTrue(((RadioButton) view(reopened, R.id.radio_button_vibrator_off)).isChecked());
    }

    @Test
    public void prankIdsAndSpinnerPositionsMapBothWays() throws Exception {
        storeChoices(2, true, true, Config.WAIT_TIMES[0]);
        SetupActivity activity = Host.launch().get();
        // Stored id 2 maps to position 1, and position 2 maps back to id 3.
        assertEquals(1, prankSpinner(activity).getSelectedItemPosition());

        prankSpinner(activity).setSelection(2);
        Host.idle();
        assertEquals(3, choices.getInt("prankId", -1));

        // id 1 has no spinner position: the screen shows position 0 and stores its id 0
        storeChoices(1, true, true, Config.WAIT_TIMES[0]);
        activity = Host.launch().get();
        assertEquals(0, prankSpinner(activity).getSelectedItemPosition());
        assertEquals(0, choices.getInt("prankId", -1));
    }

    @Test
    public void unknownStoredWaitTimeFallsBackToTheFirst() throws Exception {
        // 12345 ms is not one of Config.WAIT_TIMES.
        storeChoices(0, true, true, 12345);

        SetupActivity activity = Host.launch().get();

        assertEquals(0, waitSpinner(activity).getSelectedItemPosition());
        // The fallback is written back, so the stored value is a listed wait time again.
        assertEquals(Config.WAIT_TIMES[0], choices.getLong("timeToWait", -1));
    }

    @Test
    public void startSendsTheChoicesToTheServiceWhichFiresThePrankAfterTheWait() throws Exception {
        storeChoices(2, false, true, Config.WAIT_TIMES[0]);
        SetupActivity activity = Host.launch().get();
        // Taken before the click, so the check below can prove the prank waited at least
        // WAIT_TIMES[0].
        long started = System.currentTimeMillis();

        // With the service bound, the choices are handed over and the screen finishes.
        activity.findViewById(R.id.button_start_prank).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());

        // The service's timer runs on another thread, so await idles and polls for up to 10
        // seconds for PrankActivity's start intent.
        Intent prank = Host.await(10000, () -> shadowOf(app).getNextStartedActivity());
        assertNotNull(prank);
        assertTrue(System.currentTimeMillis() - started >= Config.WAIT_TIMES[0]);
        assertEquals(PrankActivity.class.getName(), prank.getComponent().getClassName());
        // The fired intent carries the stored choices unchanged: id 2, sound off, vibration on.
        assertEquals(2, prank.getIntExtra("mobi.obvalia.android.scaryprank.PrankId", -1));
        assertFalse(prank.getBooleanExtra("mobi.obvalia.android.scaryprank.SoundToggle", true));
        assertTrue(prank.getBooleanExtra("mobi.obvalia.android.scaryprank.VibrateToggle", false));

        // a tap while the service is not bound sends nothing and keeps the screen open
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, PrankService.class));
        SetupActivity unbound = Host.launch().get();
        unbound.findViewById(R.id.button_start_prank).performClick();
        assertFalse(unbound.isFinishing());
    }

    @Test
    public void reopeningCancelsAPendingPrankWithAToastAndOtherwiseShowsNone() throws Exception {
        // Index 7 is "1 hour", so the started prank stays pending for the whole test.
        choices.edit().putLong("timeToWait", Config.WAIT_TIMES[7]).commit();
        Host.launch().get().findViewById(R.id.button_start_prank).performClick();
        Host.idle();
        // Starting a prank shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        // The next launch finds the pending prank, cancels it and toasts canceled_text.
        Host.launch();
        assertEquals(app.getString(R.string.canceled_text), ShadowToast.getTextOfLatestToast());

        Host.launch();
        // Nothing is pending on the third launch, so the toast count stays at 1.
        assertEquals(1, ShadowToast.shownToastCount());

        // a prank scheduled over a pending one replaces it, so one cancel leaves none to fire
        Messenger messenger = new Messenger(service);
        for (int i = 0; i < 2; i++) {
            // Each message with what 101 carries a 200 ms wait in its data bundle; the message
            // with what 102 follows them.
            Message schedule = Message.obtain(null, 101);
            schedule.getData().putLong("mobi.obvalia.android.scaryprank.TimeToWait", 200);
            messenger.send(schedule);
        }
        messenger.send(Message.obtain(null, 102));
        // A 1000 ms wait, five times the 200 ms delay, gives any surviving prank time to fire;
        // null shows that none did.
        assertNull(Host.await(1000, () -> shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void menuShowsAboutWithVersionHowtoAndOpensMoreApps() throws Exception {
        SetupActivity activity = Host.launch().get();
        // onCreateOptionsMenu fills the RoboMenu, so items can be selected by id without a real
        // action bar.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        activity.onOptionsItemSelected(menu.findItem(R.id.about));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        String aboutText = ((TextView) shadowOf(about).getView()).getText().toString();
        assertTrue(aboutText.startsWith(app.getString(R.string.about_text)));
        // The about text ends with the package's version name, here 1.0.
        assertTrue(aboutText.endsWith("Version 1.0"));

        activity.onOptionsItemSelected(menu.findItem(R.id.howto));
        assertEquals(app.getString(R.string.howto_content),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        activity.onOptionsItemSelected(menu.findItem(R.id.more_apps));
        Intent moreApps = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, moreApps.getAction());
        assertEquals("https://play.google.com/store/search?q=pub:obvalia", moreApps.getDataString());

        // no app can open the link: the screen stays
        shadowOf(app).checkActivities(true);
        activity.onOptionsItemSelected(menu.findItem(R.id.more_apps));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void ratePromptAfterTwoLaunchesAndADayOpensTheStoreAndTracksRate() throws Exception {
        // One stored launch with the last one two days ago: the test expects this launch to bring
        // up the prompt.
        rateDue(1, 2);

        Host.launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.apprater_title), shadowOf(prompt).getTitle().toString());
        // The positive button is Rate.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_PAGE, store.getDataString());
        // Rate stores dontShowAgain and sends an event hit with category dialog, action rate and
        // label Rate.
        assertTrue(rater.getBoolean("dontShowAgain", false));
        assertNotNull(GoogleEventTrackerTest.sentHit("ea=rate, ec=dialog, el=Rate"));

        // no app can open the store page: Rate still stores the answer
        rater.edit().clear().commit();
        rateDue(1, 2);
        // Opening the store now fails, yet the answer must still be stored.
        shadowOf(app).checkActivities(true);
        Host.launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(rater.getBoolean("dontShowAgain", false));
    }

    @Test
    public void ratePromptWaitsForLaunchesAndDaysAndObeysLaterNoAndCancel() throws Exception {
        // Zero launches is too few, and below, zero days is too soon, so neither of these resumes
        // prompts.
        rateDue(0, 2);
        ActivityController<SetupActivity> controller = Host.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        rateDue(5, 0);
        resumeAgain(controller);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // cancel: no answer, asked again once the day has passed
        rateDue(5, 2);
        resumeAgain(controller);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Host.idle();
        assertFalse(rater.getBoolean("dontShowAgain", false));
        // The values are set again before each resume, so every check starts from five launches
        // two days back.
        rateDue(5, 2);
        resumeAgain(controller);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());

        // Later: asked again after the day wait only
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertFalse(rater.getBoolean("dontShowAgain", false));
        // Resuming right after Later, without moving the date back, shows no new prompt; the
        // latest dialog is still the dismissed one.
        resumeAgain(controller);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Later is tracked with the label Later.
        assertNotNull(GoogleEventTrackerTest.sentHit("el=Later"));

        // No: never asked again
        rateDue(5, 2);
        resumeAgain(controller);
        // The negative button is No, and it is tracked with the label Never.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(rater.getBoolean("dontShowAgain", false));
        assertNotNull(GoogleEventTrackerTest.sentHit("el=Never"));
        AlertDialog answered = ShadowAlertDialog.getLatestAlertDialog();
        rateDue(5, 2);
        resumeAgain(controller);
        // The latest dialog is still the answered one, so no new prompt was created even though it
        // was due.
        assertEquals(answered, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aboutDialogShowsUnknownForANullVersionName() {
        // A null version name must show as "unknown" in the about text.
        AlertDialog about = (AlertDialog) DialogHelper.createAboutDialog(app, null);
        about.show();
        assertTrue(((TextView) shadowOf(about).getView()).getText().toString().endsWith("Version unknown"));
    }

    @Test
    public void adsAppodealOnFirstResumeVungleOnSecondAppBrainOnBack() throws Exception {
        // The logs tagged Appodeal, VunglePub and AppBrain record the ad SDK calls in order.
        ActivityController<SetupActivity> controller = Host.launch();
        // On first launch, Vungle and AppBrain are initialised and Appodeal is set up and cached.
        // Then the first resume resumes Vungle and shows an Appodeal ad.
        assertEquals("VunglePub:init AppBrain:init Appodeal:setAutoCache Appodeal:initialize Appodeal:cache "
                + "VunglePub:onResume Appodeal:show", logsOf("Appodeal", "VunglePub", "AppBrain"));
        // Clearing the log leaves only the calls made from here on.
        ShadowLog.clear();

        // The second resume plays a Vungle ad; the third only pauses and resumes Vungle.
        resumeAgain(controller);
        resumeAgain(controller);
        // Back offers an AppBrain interstitial and finishes the screen, even though
        // maybeShowInterstitial answers false.
        controller.get().onBackPressed();

        assertEquals("VunglePub:onPause VunglePub:onResume VunglePub:playAd VunglePub:onPause VunglePub:onResume "
                + "AppBrain:maybeShowInterstitial", logsOf("Appodeal", "VunglePub", "AppBrain"));
        assertTrue(controller.get().isFinishing());
    }
}

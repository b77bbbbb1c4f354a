/*
 * Lets the user pick a prank, sound, vibration and delay, saving every change to the default
 * shared preferences and restoring the values in onCreate. On start it starts and binds
 * PrankService. Every resume, and the moment the service connects, sends a cancel, so reopening
 * this screen stops a pending prank. The Start button sends the current choices to the service and
 * closes the screen. It also shows ads, a rating prompt and menu dialogs.
 */
package mobi.obvalia.android.scaryprank;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.appbrain.AppBrain;
import com.appodeal.ads.Appodeal;
import com.vungle.publisher.VunglePub;

import mobi.obvalia.android.common.analyticssupport.api.EventTracker;
import mobi.obvalia.android.common.analyticssupport.api.impl.google.GoogleEventTracker;
import mobi.obvalia.android.common.appsupport.AppRater;
import mobi.obvalia.android.common.appsupport.ApplicationMetaDataHelper;
import mobi.obvalia.android.scaryprank.view.helper.DialogHelper;

public class SetupActivity extends Activity implements AdapterView.OnItemSelectedListener
                , RadioGroup.OnCheckedChangeListener  {

    /**
     * These defaults match the ones used when reading preferences in onCreate.
     */
    private int prankId = Config.PRANKS[0];

    private boolean soundToggle = true;

    private boolean vibratorToggle = true;

    private long timeToWait = Config.WAIT_TIMES[0];

    private TextView textViewWhichPrank;

    private TextView textViewSoundEffects;

    private TextView textViewTimeToWait;

    private TextView textViewVibrationEffects;

    private Spinner spinnerPrankId;

    private RadioGroup radioGroupSoundToggle;

    private RadioGroup radioGroupVibratorToggle;

    private Spinner spinnerTimeToWait;

    private Button buttonStartPrank;

    private SharedPreferences preferences;

    /**
     * Null until the service connects and after it disconnects; every send checks it first.
     */
    private Messenger messenger = null;

    private AppRater appRater;

    private ApplicationMetaDataHelper metaDataHelper;

    /**
     * This flag and vunglePubShown are reset in onCreate, so each new instance shows the Appodeal
     * ad on its first resume and the Vungle ad once on a later resume.
     */
    private boolean appoDealShown;

    private int vunglePubShown;

    private final VunglePub vunglePub = VunglePub.getInstance();

    private EventTracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracker = new GoogleEventTracker(this, R.xml.global_tracker);

        appoDealShown = false;
        vunglePubShown = 0;

        vunglePub.init(this, "YOUR_VUNGLE_APP_ID");

        AppBrain.init(this);

        // The same ad type value goes to all three calls; auto-caching is off, so the cache is
        // requested explicitly afterwards.
        Appodeal.setAutoCache(3,false);
        Appodeal.initialize(this, "YOUR_APPODEAL_APP_KEY", 3);
        Appodeal.cache(this, 3);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.act_setup);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The keys and defaults here must match those written in updatePreferences.
        prankId = preferences.getInt("prankId", Config.PRANKS[0]);
        soundToggle = preferences.getBoolean("sound", true);
        vibratorToggle = preferences.getBoolean("vibrator", true);
        timeToWait = preferences.getLong("timeToWait", Config.WAIT_TIMES[0]);


        textViewWhichPrank = findViewById(R.id.text_view_which_prank);
        textViewSoundEffects = findViewById(R.id.text_view_sound_effects);
        textViewVibrationEffects = findViewById(R.id.text_view_vibration_effects);
        textViewTimeToWait = findViewById(R.id.text_view_time_to_wait);

        spinnerPrankId = findViewById(R.id.spinner_prank_id);
        radioGroupSoundToggle = findViewById(R.id.radio_group_sound_toggle);
        radioGroupVibratorToggle = findViewById(R.id.radio_group_vibrator_toggle);
        spinnerTimeToWait = findViewById(R.id.spinner_time_to_wait);

        buttonStartPrank = findViewById(R.id.button_start_prank);

        // Listeners are attached before setupUI selects items, so the selections made there can
        // call back and save the same values again.
        spinnerPrankId.setOnItemSelectedListener(this);
        radioGroupSoundToggle.setOnCheckedChangeListener(this);
        radioGroupVibratorToggle.setOnCheckedChangeListener(this);
        spinnerTimeToWait.setOnItemSelectedListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        metaDataHelper = new ApplicationMetaDataHelper(this);

        // The store link is the meta-data property formatted with this app's package name.
        appRater = new AppRater(this
                , R.drawable.ic_launcher
                , String.format(metaDataHelper.property("app.detail.base_url"), getPackageName())
                , getString(R.string.apprater_title)
                , getString(R.string.apprater_content)
                , getString(R.string.apprater_button_rate)
                , getString(R.string.apprater_button_later)
                , getString(R.string.apprater_button_no)
        );
        appRater.addListener(new AppRater.Listener() {
            @Override
            public void onResult(AppRater.DialogResult dialogResult) {
                tracker.event("dialog", "rate", dialogResult.name());
            }
        });

        Intent startServiceIntent = new Intent(this, PrankService.class);
        // Starting the service before binding keeps it alive after onDestroy unbinds, so the timer
        // survives this screen finishing.
        startService(startServiceIntent);
        bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if(serviceConnection != null)
            unbindService(serviceConnection);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        vunglePub.onResume();
        // Does nothing until the service connects; onServiceConnected repeats the cancel for that
        // case.
        cancelPrankIfRunning();
        setupUI();

        // The Vungle check runs before the Appodeal flag is set, so the first resume shows only
        // Appodeal and the Vungle ad waits for a later resume.
        if(appoDealShown && vunglePubShown == 0) {
            vunglePub.playAd();
            vunglePubShown = 1;
        }

        if(!appoDealShown) {
            Appodeal.show(this, 3);
            appoDealShown = true;
        }

        appRater.launchIfApplicable(2,1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        vunglePub.onPause();
    }

    private void setupUI() {
        // The font is loaded from assets again on every resume and applied to the labels and the
        // button.
        Typeface horrorfont = Typeface.createFromAsset(getAssets(), "Horrorfind.ttf");
        textViewWhichPrank.setTypeface(horrorfont);
        textViewSoundEffects.setTypeface(horrorfont);
        textViewVibrationEffects.setTypeface(horrorfont);
        textViewTimeToWait.setTypeface(horrorfont);
        buttonStartPrank.setTypeface(horrorfont);

        // Reverses the spinner mapping: id 0 gives position 0, id 2 position 1, id 3 position 2;
        // any other id, including 1, selects position 0.
        switch(prankId) {
            case 2: {
                spinnerPrankId.setSelection(1);
                break;
            }
            case 3: {
                spinnerPrankId.setSelection(2);
                break;
            }
            default: {
                spinnerPrankId.setSelection(0);
            }
        }

        // A saved delay that is not in WAIT_TIMES leaves the spinner's current selection
        // unchanged.
        for(int i=0; i < Config.WAIT_TIMES.length; i++) {
            if(timeToWait == Config.WAIT_TIMES[i]) {
               spinnerTimeToWait.setSelection(i);
                break;
            }
        }

        radioGroupSoundToggle.check(soundToggle ? R.id.radio_button_sound_on : R.id.radio_button_sound_off);
        radioGroupVibratorToggle.check(vibratorToggle ? R.id.radio_button_vibrator_on : R.id.radio_button_vibrator_off);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messenger = new Messenger(service);
            // Cancels a pending prank as soon as the link exists, covering a first resume that
            // came before binding finished.
            cancelPrankIfRunning();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messenger = null;
        }
    };

    private void updatePreferences() {
        final SharedPreferences.Editor sharedPrefsEditor = preferences.edit();
        sharedPrefsEditor.putInt("prankId", prankId);
        sharedPrefsEditor.putBoolean("sound", soundToggle);
        sharedPrefsEditor.putBoolean("vibrator", vibratorToggle);
        sharedPrefsEditor.putLong("timeToWait", timeToWait);
        // commit writes synchronously, so the values are stored before the handler returns.
        sharedPrefsEditor.commit();
    }

    /**
     * Cancels the service/prank if it is still running.
     */
    private void cancelPrankIfRunning() {
        if(messenger != null) {
            // Code 102 is the cancel case of PrankService's handler; no data is needed.
            Message cancelPrankMsg = Message.obtain();
            cancelPrankMsg.what = 102;
            try {
                messenger.send(cancelPrankMsg);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Start the prank.
     * @param button the button view object which caused this method to run
     */
    public void startPrank(View button) {
        // Keys and code 101 must match what PrankService reads. After finish(), onDestroy unbinds
        // and the started service keeps the timer.
        // Until the service is connected the tap does nothing and the screen stays open.
        if(messenger == null) {
            return;
        }
        Bundle extra = new Bundle();
        extra.putBoolean("mobi.obvalia.android.scaryprank.SoundToggle", this.soundToggle);
        extra.putBoolean("mobi.obvalia.android.scaryprank.VibrateToggle", this.vibratorToggle);
        extra.putInt("mobi.obvalia.android.scaryprank.PrankId", this.prankId);
        extra.putLong("mobi.obvalia.android.scaryprank.TimeToWait", this.timeToWait);

        Message sendThisPrankServiceMsg = Message.obtain();
        sendThisPrankServiceMsg.what = 101;
        sendThisPrankServiceMsg.setData(extra);
        try {
            messenger.send(sendThisPrankServiceMsg);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        finish();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(group == radioGroupSoundToggle) {
            // Each group only updates its own flag; a change in either group still saves all four
            // values.
            this.soundToggle = checkedId == R.id.radio_button_sound_on;
        } else if(group == radioGroupVibratorToggle) {
            this.vibratorToggle = checkedId == R.id.radio_button_vibrator_on;
        }
        updatePreferences();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if(adapterView == spinnerPrankId) {
            // Positions 0 to PRANKS.length - 2, here 0 to 2, map to PRANKS entries; position 1,
            // for example, gives id 2. Other positions fall back to PRANKS[0].
            if(position >= 0 && position <= Config.PRANKS.length -2) {
                this.prankId = Config.PRANKS[position];
            } else {
                prankId = Config.PRANKS[0];
            }
        } else if(adapterView == spinnerTimeToWait) {
            // Position 4, for example, gives 5*60*1000 = 300000 ms; out-of-range positions fall
            // back to 5 seconds.
            if(position >= 0 && position <= Config.WAIT_TIMES.length -1) {
                this.timeToWait = Config.WAIT_TIMES[position];
            } else {
                this.timeToWait = Config.WAIT_TIMES[0];
            }
        }
        updatePreferences();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // not needed
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch(id) {
            case 101: {
                // Dialog ids 101 and 103 are the ones passed to showDialog in
                // onOptionsItemSelected.
                dialog = DialogHelper.createAboutDialog(this, metaDataHelper.versionName());
                break;
            }
            case 103: {
                dialog = DialogHelper.createHowtoDialog(this);
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.prank_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.about: {
                showDialog(101);
                break;
            }
            case R.id.howto: {
                showDialog(103);
                break;
            }
            case R.id.more_apps: {
                Intent intent = new Intent( Intent.ACTION_VIEW);
                // The target link comes from the app's meta-data property.
                intent.setData(Uri.parse(metaDataHelper.property("moreapps.url")));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app can open the link.
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The interstitial may or may not appear; the screen finishes either way.
        AppBrain.getAds().maybeShowInterstitial(this);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below API level 5 the platform never calls onBackPressed, so the first Back press is
        // routed to it here.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }

        return super.onKeyDown(keyCode, event);
    }

}

package mobi.obvalia.android.common.appsupport;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * This class provides a dialog asking the user to rate the application.
 */
public class AppRater {

    private Context context;
    private String titleText;
    private String contentText;
    private String okText;
    private String laterText;
    private String noText;
    private boolean isVisible = false;
    private String appUrl;
    private int iconResource;
    private Set<Listener> listeners = new HashSet<Listener>();

    /**
     * The context reads preferences, builds the dialog views and starts the rating activity, so it
     * must be able to show a dialog.
     */
    public AppRater(Context context, int iconResource, String appUrl, String title, String content, String OkText, String laterText, String noText) {
        this.context = context;
        this.iconResource = iconResource;
        this.appUrl = appUrl;
        this.titleText = title;
        this.contentText = content;
        this.okText = OkText;
        this.laterText = laterText;
        this.noText = noText;
    }




    /**
     * Call this method in oncreate to launch the dialog.
     * @param launchesUntilPrompt    The number of launches before the user is asked to rate
     * @param daysUntilPrompt        The number of days from the first launch or the last prompt before the user is asked to rate
     */
    public void launchIfApplicable(int launchesUntilPrompt, int daysUntilPrompt) {
        // If the dialog is visible, don't try to show it again.
        if (isVisible) {
            return;
        }
        
        // All keys used here share this file: launchCount, dateLastLaunch and dontShowAgain.
        SharedPreferences prefs = context.getSharedPreferences("appraterPreferences", Context.MODE_PRIVATE);

        if (prefs.getBoolean("dontShowAgain", false)) {
            return; 
        }
        
        //Get shared preferences editor to increament launch count.
        SharedPreferences.Editor editor = prefs.edit();
         
        // Increment and store launch counter
        long launch_count = prefs.getLong("launchCount", 0) + 1;
        // Counted on every call past the guards, including calls that show the dialog, and never
        // reset.
        editor.putLong("launchCount", launch_count);
        
        // Get date of first launch, or of the last time the dialog was shown
        Long date_firstLaunch = prefs.getLong("dateLastLaunch", 0);
        // Zero means nothing is stored yet, so the day wait starts from the first launch until a
        // shown prompt replaces it.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("dateLastLaunch", date_firstLaunch);
        }
        
        
        //Determine if this is a good time to show the dialog
        if (launch_count >= launchesUntilPrompt) {
            // The 24L keeps this in long arithmetic; for example, 3 days is 259,200,000 ms. Both
            // the launch and day thresholds must be met.
            if (System.currentTimeMillis() >= date_firstLaunch + (daysUntilPrompt * 24L * 60 * 60 * 1000)) {
                showRateDialog(editor);
                }
        }
        
        // use the editor commit at any time the system has settled to save changes
        editor.commit();
    }
    
    private void showRateDialog(final SharedPreferences.Editor editor) {
        // Set before showing, so further calls on this instance return early until a button or
        // cancel clears it.
        isVisible = true;
        
        // Record the fact that we have shown the dialog, so that we don't show it again for a while.
        editor.putLong("dateLastLaunch", System.currentTimeMillis());
        // Committed at once so the new date and launch count persist even if the dialog is never
        // answered.
        editor.commit();
        
        // Setup layout
        TextView tv = new TextView(context);
        tv.setText(contentText);
        tv.setPadding(10,0,10,10);
        
        new AlertDialog.Builder(context)
            .setTitle(titleText)
            .setCancelable(true)
            .setIcon(iconResource)
            .setView(tv)
            .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)));
                    } catch (ActivityNotFoundException e) {
                        // No app can open the link; the answer is still stored below.
                    }
                    if (editor != null) {
                        // Rate and Never both set this, after which launchIfApplicable always
                        // returns early.
                        editor.putBoolean("dontShowAgain", true);
                        editor.commit();
                    }
                    notifyListenersWithResult(DialogResult.Rate);
                    dialog.dismiss();
                }
            })
            .setNeutralButton(laterText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Later stores nothing. The launch count is already past its threshold, so
                    // only the day wait from the reset date delays the next prompt.
                    notifyListenersWithResult(DialogResult.Later);
                    dialog.dismiss();
                }
            })
            .setNegativeButton(noText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (editor != null) {
                        editor.putBoolean("dontShowAgain", true);
                        editor.commit();
                    }
                    notifyListenersWithResult(DialogResult.Never);
                    dialog.dismiss();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Cancel notifies no listener and times the next prompt the same way as Later.
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // We also want the application rater to be willing to show the dialog if the user cancels it.
                    isVisible = false;
                }
            })
            .show();
    }

    /**
     * Being a set, adding the same listener twice registers it once, in no guaranteed call order.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    private void notifyListenersWithResult(DialogResult dialogResult) {
        // Cleared before listeners run, so a listener may call launchIfApplicable again.
        isVisible = false;
        for (Listener listener : listeners) {
            listener.onResult(dialogResult);
        }
    }

    public static enum DialogResult {
        Rate, Later, Never
    }

    public static interface Listener {
        void onResult(DialogResult dialogResult);
    }
}

package mobi.obvalia.android.scaryprank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * Does the part that Android does for the app: prepare() grants the manifest's permissions and
 * creates PrankService, whose real binder every later bind gets; launch() starts the MAIN/LAUNCHER
 * activity.
 * Google Analytics runs dry, since this machine has no network.
 */
final class Host {

    private Host() {
    }

    /** Returns PrankService's binder, for messages that no screen of the app sends. */
    static IBinder prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        shadowOf(app).grantPermissions(packageManager.getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        GoogleAnalytics.getInstance(app).setDryRun(true);

        Intent serviceIntent = new Intent(app, PrankService.class);
        PrankService service = Robolectric.buildService(PrankService.class, serviceIntent).create().get();
        IBinder binder = service.onBind(serviceIntent);
        shadowOf(app).setComponentNameAndServiceForBindService(serviceIntent.getComponent(), binder);
        return binder;
    }

    /** Starts the launcher activity, as a tap on the app's icon does, once prepare() has run. */
    static ActivityController<SetupActivity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();

        Intent launch = packageManager.getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(SetupActivity.class), launch);
        controller.setup();
        idle();
        return controller;
    }

    /** Runs what is due on the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to the given time, idling the main looper, for a value that another thread
     * (PrankService's timer, Google Analytics' dispatcher) brings; null when none came.
     */
    static <T> T await(long millis, Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            T found = value.call();
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }
}

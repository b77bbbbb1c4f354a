/*
 * Checks that GoogleEventTracker turns one call into a Google Analytics event hit. It does this by
 * reading the hit that dry-run mode logs under the GAv4 tag in place of sending it.
 */
package mobi.obvalia.android.scaryprank;

import static org.junit.Assert.assertNotNull;

import android.app.Application;

import mobi.obvalia.android.common.analyticssupport.api.impl.google.GoogleEventTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleEventTrackerTest {

    /** Finds the event hit that Google Analytics' dry run logs in place of sending it. */
    static String sentHit(String fields) throws Exception {
        // Polls for up to 10 seconds, and null means no such hit was logged. The fields must match
        // as one exact substring, so keys must be given in their logged order, e.g. "ea=act,
        // ec=cat, el=lab".
        return Host.await(10000, () -> ShadowLog.getLogsForTag("GAv4").stream()
                .map(log -> log.msg)
                .filter(msg -> msg.contains("Would have sent hit") && msg.contains(fields))
                .findFirst().orElse(null));
    }

    @Test
    public void eventIsSentAsAnEventHitWithCategoryActionAndLabel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runs before the tracker is built, so dry run is already on and the hit is only logged.
        Host.prepare();

        new GoogleEventTracker(app, R.xml.global_tracker).event("cat", "act", "lab");

        assertNotNull(sentHit("ea=act, ec=cat, el=lab"));
    }
}

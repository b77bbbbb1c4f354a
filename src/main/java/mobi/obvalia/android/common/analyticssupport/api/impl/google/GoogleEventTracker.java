package mobi.obvalia.android.common.analyticssupport.api.impl.google;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import mobi.obvalia.android.common.analyticssupport.api.EventTracker;

/**
 * Sends each event to Google Analytics as an event hit, with the name as its label.
 */
public class GoogleEventTracker implements EventTracker {

	private final Tracker tracker;

	/**
	 * @param configResId the tracker configuration, an xml resource holding ga_trackingId.
	 */
	public GoogleEventTracker(Context context, int configResId) {
		tracker = GoogleAnalytics.getInstance(context).newTracker(configResId);
	}

	@Override
	public void event(String category, String action, String name) {
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(name)
				.build());
	}
}

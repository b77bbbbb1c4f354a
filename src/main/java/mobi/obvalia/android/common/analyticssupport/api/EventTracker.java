/*
 * Declares one callback that records an event by category, action and name.
 */
package mobi.obvalia.android.common.analyticssupport.api;

public interface EventTracker {
	void event(String category, String action, String name);
}

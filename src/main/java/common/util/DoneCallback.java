/*
 * Callback with a single no-argument method that signals some work has finished.
 */
package common.util;

public interface DoneCallback {
	void onDone();
}

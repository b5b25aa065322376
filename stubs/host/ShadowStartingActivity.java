/*
 * Stand-in for one call of the Android host's activity manager. Robolectric answers
 * Activity.startActivityIfNeeded through an empty proxy that starts nothing; here the start goes
 * the way of every other start, which Robolectric records (ShadowActivity.getNextStartedActivity),
 * as a real device does when the activity is not already on top. Registered for every test in
 * robolectric.properties.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowStartingActivity extends ShadowActivity {

	@RealObject private Activity activity;

	@Implementation
	protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
		activity.startActivityForResult(intent, requestCode, options);
		// Always true, unlike Android when no start is needed.
		return true;
	}
}

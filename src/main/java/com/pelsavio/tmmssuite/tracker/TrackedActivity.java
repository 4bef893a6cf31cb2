/*
 * Base activity that reports its lifecycle to the shared Tracker: init on create, a page view
 * keyed by the subclass's simple name on start, and an empty event on stop. When the main entry
 * activity is destroyed it sets sessionNeeded, so the next tracked call opens a new session.
 */
package com.pelsavio.tmmssuite.tracker;

import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/*
 * Wrapper that reports the activity lifecycle to the tracker.
 */
public class TrackedActivity extends SherlockFragmentActivity
{


	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Tracker.getInstance().init(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracker.getInstance().trackActivity(this.getClass().getSimpleName());
	}

	@Override
	protected void onStop() {

		super.onStop();
		Tracker.getInstance().trackActivityStop(this);

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (getClass().getSimpleName().equals("TmmsSuiteComMainEntry")) {
			Log.d("TrackedActivity", "In TmmsSuiteComMainEntry onDestory, set sessionNeeded to true");
			Tracker.sessionNeeded = true;
		}
	}

	
}

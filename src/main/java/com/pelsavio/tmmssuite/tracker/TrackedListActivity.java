/*
 * List-screen base that initializes the shared Tracker on create, logs a page view named after the
 * concrete subclass on start, and logs an empty event on stop.
 */
package com.pelsavio.tmmssuite.tracker;

import android.app.ListActivity;
import android.os.Bundle;

/*
 * Wrapper that reports the activity lifecycle to the tracker.
 */
public class TrackedListActivity extends ListActivity
{


	protected void onCreate(Bundle savedInstanceState) {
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
}

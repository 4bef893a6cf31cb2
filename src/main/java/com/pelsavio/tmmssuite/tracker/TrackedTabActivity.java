/*
 * Tab-screen base with the same tracker hooks: init on create, a page view keyed by the subclass's
 * simple name on start, and an empty event on stop.
 */
package com.pelsavio.tmmssuite.tracker;

import android.app.TabActivity;
import android.os.Bundle;

public class TrackedTabActivity extends TabActivity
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

/*
 * Shows the result of a Facebook privacy scan as a list of risky settings, and lets the user
 * change a setting, rescan or sign out. The scan JSON arrives in the launch intent's bundle, or
 * later through `handler` as message 3. `resetDataModel` parses it into `privacyItems`, totals the
 * concerns and stores a wrapped copy in a content provider. `reloadView` then filters out the
 * risky items for the list. Setting changes, rescans and sign-out all go through
 * `FacebookScanController`, whose results come back on `handler`. `animatingView`,
 * `selectedPosition` and `selectionState` carry one pending edit from the option dialog, through
 * the row animation, to the model update.
 */
package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.ui;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.WebViewControl;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.WelcomeActivity;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.model.ScanGroup;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.model.ScanItem;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.animation.animator.AnimatorHelper;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.facebook.FacebookScanController;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.facebook.JScriptNotifyHandler;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.update.UpdateManager;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.util.FontProvider;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.util.JSONHelper;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.util.PreferencesHelper;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.widget.PrivacyScanRiskListView;
import com.pelsavio.tmmssuite.setting.SharedFileControl;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class FacebookScanActivity extends TrackedActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Log tag shared by every log call in this activity and its inner callbacks.
	 */
	private static final String TAG = LogTagUtil.getLogTag(FacebookScanActivity.class);
	private TextView scanNumberView;
	private TextView privacyLabelView;
	private PrivacyScanRiskListView riskListView;
	private PrivateResultAdapter resultAdapter;
	private List<ScanItem> riskItems;
	private List<ScanGroup> privacyItems;
	private ProgressDialog progressDialog;
	/**
	 * Raw scan JSON currently shown; `updateResultJson` rewrites it after each setting change so
	 * the stored copy stays in step.
	 */
	private String scanJson;

	/**
	 * Number of privacy concerns. It is the sum of group concern counts after a parse, and the
	 * remaining risk-row count after a removal.
	 */
	private int scanTotal = 0;
	/**
	 * Row being edited or animated; while it is non-null, item clicks are ignored, so it acts as a
	 * one-edit-at-a-time lock.
	 */
	private View animatingView;
	/**
	 * Index into `riskItems` of the row being edited; -1 when none is pending.
	 */
	private int selectedPosition = -1;
	/**
	 * Intent extra that makes `onCreate` start sign-out right away.
	 */
	public static String signOutExtraKey = "signout_facebook";
	/**
	 * Intent extra that skips recording the scan time in `onCreate`.
	 */
	public static String jumpToResultExtraKey = "jump_to_result";
	private boolean isSignOutRequested = false;
	/**
	 * Keeps the empty-result error dialog from showing more than once until the user rescans
	 * manually.
	 */
	private boolean rescanPending = false;
	/**
	 * Holds the id, chosen value and risk values of the pending edit between the option dialog and
	 * the handler's update callback.
	 */
	private final ScanItem selectionState = new ScanItem();
	/**
	 * Drives the page actions (setting change, rescan, logout) and reports back through `handler`.
	 */
	private FacebookScanController controller;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook_scanner_result);

		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(R.string.title_activity_main);
			ab.setIcon(R.drawable.icon_logo_mobilesecurity);
		}
		// Set before any parsing below, because `showErrorDialog` only shows while this flag is
		// true.
		isActivityAlive = true;

		// Forces the private `sHasPermanentMenuKey` field to false, so `hasPermanentMenuKey`
		// reports no hardware menu key; any reflection failure is only logged.
		try {
			final ViewConfiguration config = ViewConfiguration.get(this);
			final Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}

		// The controller and the script callback both get `handler`, so scan and update results
		// arrive as messages on the UI thread.
		controller = new FacebookScanController(this, WebViewControl.getInstance(this), handler);
		JScriptNotifyHandler.setCallbackHandler(handler);
		scanNumberView = (TextView) findViewById(R.id.tv_privacy_scan_number);
		scanNumberView.setTypeface(FontProvider.getRegularTypeface(this));
		privacyLabelView = (TextView) findViewById(R.id.tv_right_label1);
		privacyLabelView.setTypeface(FontProvider.getRegularTypeface(this));
		riskItems = new ArrayList<ScanItem>();
		resultAdapter = new PrivateResultAdapter(this, riskItems);
		riskListView = (PrivacyScanRiskListView) findViewById(R.id.listview_private_scan_result);
		riskListView.setSelector(R.drawable.custom_listview_selector);
		riskListView.setOnItemClickListener(this);
		riskListView.setAdapter(resultAdapter);
		final Button btnReScan = (Button) findViewById(R.id.btn_rescan);
		btnReScan.setTypeface(FontProvider.getRegularTypeface(this));
		btnReScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				Log.i(TAG, "call rescan manual");
				// A manual rescan clears the flag so that a later empty result can show the error
				// dialog again.
				rescanPending = false;
				rescan();
			}
		});

		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Extra margins are applied only when the screen is exactly 480 or 320 pixels wide and the
		// masked size class equals 2; other screens keep the layout's margins.
		final int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		if (metrics.widthPixels == 480 && screenLayout == 2) {
			final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) riskListView
					.getLayoutParams();
			marginParams.setMargins(13, -15, 13, 0);
			riskListView.setLayoutParams(marginParams);
		} else if (metrics.widthPixels == 320 && screenLayout == 2) {
			final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) riskListView
					.getLayoutParams();
			marginParams.setMargins(0, -15, 0, 0);
			riskListView.setLayoutParams(marginParams);
		}

		// Both flags are written on every open; `isLoggedIn` also needs a non-empty `logingAcc`.
		PreferencesHelper.getInstance(getApplicationContext())
				.putBoolean("everlogin", true);
		PreferencesHelper.getInstance(getApplicationContext())
				.putBoolean("loggedIn", true);

		// Order matters: the JSON must be read before `resetDataModel` parses it, and `scanTotal`
		// must be computed before `reloadView` shows it.
		parseIntentData();
		resetDataModel();
		reloadView();

		isSignOutRequested = getIntent().getBooleanExtra(signOutExtraKey,
				false);
		if (isSignOutRequested) {
			Log.d(TAG, "logout facebook");
			UpdateManager.getInstance(getApplicationContext());
			signOut();
		}

		// The scan time is recorded only for a fresh scan; jumping to old results or signing out
		// leaves the stored time and count alone.
		if (!getIntent().getBooleanExtra(jumpToResultExtraKey,
				false) && !isSignOutRequested) {
			saveScanTime(scanTotal);
		}
	}

	/**
	 * Writes the scan time and the concern count, as a string, on a new background thread, so the
	 * caller does not wait for the shared file.
	 */
	private void saveScanTime(final int total) {
		new Thread(new Runnable(){
			public void run() {
				SharedFileControl.init(getApplicationContext());
				SharedFileControl.setLastFacebookScanTime(System
						.currentTimeMillis());
				SharedFileControl.setFbPrivacyCnt(String.valueOf(total));
			}
		}).start();
	}

	/**
	 * Hides the summary block and the list so that no stale results show behind the error dialog.
	 */
	private void hideResultViews() {
		final RelativeLayout rlTopBlock = (RelativeLayout) findViewById(R.id.rl_top_block);
		rlTopBlock.setVisibility(View.GONE);
		final PrivacyScanRiskListView listView = (PrivacyScanRiskListView) findViewById(R.id.listview_private_scan_result);
		listView.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG, "onResume: " + isLoggedIn());
		// A logged-out user sees only the error dialog, whose OK button finishes this screen and
		// opens the welcome screen.
		if (!isLoggedIn()) {
			hideResultViews();
			showErrorDialog();
		} else {
			final SharedPreferences settings = getSharedPreferences(
					"fpsa.pref", 0);
			// A pending `NeedRefresh` flag in `fpsa.pref` triggers a rescan only while this
			// activity is the top of a recent task; the flag is then cleared so the rescan runs
			// once.
			if (settings.getBoolean("NeedRefresh", false) && isResultActivityOnTop()) {
				Log.d(TAG, "new pattern need reload view");
				rescan();
				settings.edit().putBoolean("NeedRefresh", false).commit();
			}
		}

	}

	/**
	 * Asks for at most two running tasks and returns true if either one's top activity has this
	 * class's name.
	 */
	private boolean isResultActivityOnTop() {
		final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		int numActivities = 2;
		numActivities = am.getRunningTasks(numActivities).size();
		boolean isOnTop = false;
		for (int i = 0; i < numActivities; i++) {
			final ActivityManager.RunningTaskInfo task = am.getRunningTasks(2).get(i);
			final ComponentName topCn = task.topActivity;
			Log.d(TAG, topCn.getClassName() + "," + FacebookScanActivity.this.getClass().getName());
			if (topCn.getClassName().equals(FacebookScanActivity.this.getClass().getName())) {
				isOnTop = true;
			}
		}
		return isOnTop;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared so that a late callback cannot open the error dialog on a destroyed activity.
		isActivityAlive = false;
		Log.i(TAG, "onDestroy");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Logged in means the `loggedIn` flag is true and the stored `logingAcc` account is non-empty.
	 */
	public boolean isLoggedIn() {
		return PreferencesHelper.getInstance(getApplicationContext())
				.getBoolean("loggedIn")
				&& !TextUtils.isEmpty(PreferencesHelper.getInstance(
						getApplicationContext()).getString("logingAcc"));
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		Log.i(TAG, "click at " + position);
		// Ignores clicks while another row is being edited or animated.
		if (animatingView != null) {
			Log.i(TAG, "animation obj exist, disable item click");
			return;
		}
		// An index outside `riskItems` throws, and the catch leaves `animatingView` unset, so
		// further clicks are still accepted.
		try {
			final ScanItem curItem = riskItems.get(position);
			animatingView = view;
			selectedPosition = position;
			showOptionDialog(curItem);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Static, so it is shared by every instance of this activity; `onCreate` sets it and
	 * `onDestroy` clears it.
	 */
	private static boolean isActivityAlive = false;

	/**
	 * The item's current value must parse as an int; it is the option index the dialog starts from
	 * and the baseline for detecting a change.
	 */
	private void showOptionDialog(final ScanItem item) {
		final int origValue = Integer.parseInt(item.getCurrent());
		final LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View textEntryView = factory.inflate(
				R.layout.alert_dialog_groupview, null, false);
		final ListView listView1 = (ListView) textEntryView
				.findViewById(R.id.listView1);
		listView1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		final PrivateOptionAdapter myAdapter = new PrivateOptionAdapter(this,
				listView1, item, origValue);
		listView1.setAdapter(myAdapter);

		new AlertDialog.Builder(this)
				.setInverseBackgroundForced(true)
				.setView(textEntryView)
				.setIcon(R.drawable.img_mainui_dialogue_icon)
				.setTitle(R.string.privacy_rescan_dialog_title)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialog) {
						Log.i(TAG, "DialogInterface onCancel");
						// Cancelling the dialog releases the click lock without changing anything.
						animatingView = null;
					}
				})
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog,
									final int whichButton) {
								final int itemIndex = myAdapter
										.getSelectedPosition();
								Log.d(TAG,
										String.format(
												"item id:%s changed itemIndex[%s>%d]",
												item.getId(), item.getCurrent(),
												itemIndex));
								// A request is sent only when the chosen index differs from the
								// original; for example, original 0 and chosen 2 sends "2". On
								// success the edit is kept in `selectionState` and the lock stays
								// held until the handler's update message arrives.
								if (itemIndex != origValue
										&& changeItemSetting(item.getId(),
												String.valueOf(itemIndex))) {
									selectionState.setId(item.getId());
									selectionState.setCurrent(String.valueOf(itemIndex));
									selectionState.setRiskValues(item.getRiskValues());
									showProgressDialog(FacebookScanActivity.this
											.getString(R.string.progressDialogUpdatedMsg));
								} else {
									// Same value, or the request could not be started: release the
									// lock, since no callback will come.
									animatingView = null;
								}
								dialog.dismiss();
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog,
									final int whichButton) {
								animatingView = null;
								dialog.dismiss();
							}
						})

				.show();
	}

	/**
	 * Takes the `scan` string from the `bundle` extra. A present bundle with a missing or empty
	 * string, or any exception, shows the error dialog; with no bundle at all, `scanJson` stays
	 * null.
	 */
	private void parseIntentData() {
		Log.d(TAG, "parseJson... ");
		try {
			final Bundle b = getIntent().getBundleExtra("bundle");
			if (b != null) {
				if (b.getString("scan") != null && !b.getString("scan").equals("")) {
					scanJson = b.getString("scan");
				} else {
					showErrorDialog();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			showErrorDialog();
		}
	}

	/**
	 * Reuses the same `privacyItems` list, clearing it and refilling it from a fresh parse; a null
	 * parse leaves it empty.
	 */
	private void resetDataModel() {
		Log.d(TAG, "resetDataModel...");
		try {
			final List<ScanGroup> data = parseScanResult(scanJson);
			if (privacyItems == null) {
				privacyItems = new ArrayList<ScanGroup>();
			} else {
				privacyItems.clear();
			}
			if (data != null) {
				privacyItems.addAll(data);

			}
			// The stored record wraps the raw scan as `FBPSE`, together with the account and
			// total. If `scanJson` is null or invalid, `new JSONObject` throws and nothing is
			// stored.
			final JSONObject jsonObj = new JSONObject();
			jsonObj.put("FBPSE", new JSONObject(scanJson));
			jsonObj.put("fb_account", getLoginAccount());
			jsonObj.put("total", scanTotal);
			Log.d(TAG, "reset JSON");
			Log.d(TAG, jsonObj.toString());
			saveToProvider(jsonObj.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Keeps one row with `_id` 1: it inserts when the provider query returns no rows, and
	 * otherwise updates every row with the new content.
	 */
	private void saveToProvider(final String content) {
		Log.i(TAG, "updated PrivateResultMetaData");
		final Cursor cur = managedQuery(Uri.parse("content://com.pelsavio.tmmssuite.enterprise.provider.private/private"), null, null, null, null);
		final ContentValues values = new ContentValues();
		values.put("_id", "1");
		values.put("content", content);
		if (cur.getCount() == 0) {
			getContentResolver().insert(Uri.parse("content://com.pelsavio.tmmssuite.enterprise.provider.private/private"), values);
		} else {
			getContentResolver().update(Uri.parse("content://com.pelsavio.tmmssuite.enterprise.provider.private/private"), values, null, null);
		}
	}

	/**
	 * Returns null during sign-out, with `scanTotal` reset to 0, and an empty list when parsing
	 * yields no groups. An exception is only logged, and whatever `list` held at that point is
	 * returned.
	 */
	private List<ScanGroup> parseScanResult(final String jsonStr) {
		Log.d(TAG, "getParsedPrivacySetting...");
		List<ScanGroup> list = null;
		try {
			if (isSignOutRequested) {
				scanTotal = 0;
			} else {
				list = new JSONHelper().parseScanGroups(jsonStr);
				Log.i(TAG, "scan data size  is " + list.size());
				if (list.size() <= 0) {
					Log.w(TAG, "prase json object fail");
					// The first empty result hides the views and shows the error dialog; repeat
					// empty results stay silent until a manual rescan clears the flag.
					if (!rescanPending) {
						rescanPending = true;
						hideResultViews();
						showErrorDialog();
					}
					list = new ArrayList<ScanGroup>();
				} else {
					// Totals the concern counts of all groups; for example, groups with 2 and 3
					// concerns give 5.
					scanTotal = 0;
					for (final ScanGroup group : list) {
						scanTotal += group.getConcernCount();
					}
					updateStatusLabel();
					Log.i(TAG, "PrivacyConcernCount: " + scanTotal);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return list;
	}

	private void startWelcomeActivity() {
		final Intent intent = new Intent();
		intent.setClass(FacebookScanActivity.this, WelcomeActivity.class);
		intent.putExtra(WelcomeActivity.fromScanner, true);
		startActivity(intent);
	}

	/**
	 * Runs on the main thread. Message 3 rebuilds the model and view from new scan JSON; message 2
	 * completes the pending setting edit.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case JScriptNotifyHandler.SCAN_TASK: // scan result arrived
				try {
					final Bundle b = msg.getData();
					scanJson = b.getString("scan");
					Log.d(TAG, "get jsonStr: " + scanJson);
					resetDataModel();
					// The model is reset first, so the saved count is the new total.
					saveScanTime(scanTotal);
					reloadView();
					dismissProgressDialog();
				} catch (Exception exception) {
					exception.printStackTrace();
					showErrorDialog();
				}
				break;
			case JScriptNotifyHandler.UPDATE_SETTING_TASK: // setting update finished
				Log.d(TAG, "get UPDATE_SETTING_TASK callback");
				// Any update reply without the substring `success` shows a toast and releases the
				// click lock; the row is left as it was.
				if (!msg.getData().getString("updatesetting").contains("success")) {
					dismissProgressDialog();
					Toast.makeText(
							getApplicationContext(),
							FacebookScanActivity.this
									.getString(R.string.update_result), Toast.LENGTH_LONG)
							.show();
					animatingView = null;
					return;
				}
				dismissProgressDialog();

				// If the chosen value is still one of the item's risk values, the row stays in the
				// list with its value updated and no animation runs.
				final Set<String> blockedItems = selectionState.getRiskValues();

				if (blockedItems != null) {
					for (final String id : blockedItems) {
						if (id == null) {
							continue;
						}
						final String selectedId = selectionState.getCurrent();
						Log.d(TAG, "riskId:" + id + " , selectId:" + selectedId);
						if (selectedId.equals(id)) {
							Log.d(TAG, "update to the not-recommended item");
							selectionState.setRiskValues(null);
							animatingView = null;
							riskItems.get(selectedPosition).setCurrent(selectionState.getCurrent());
							resultAdapter.notifyDataSetChanged();
							return;
						}
					}
				}
				Log.d(TAG, "processing position " + selectedPosition + " from listview");
				// The fix animation runs only when a valid row and its view are still recorded.
				if (selectedPosition >= 0 && selectedPosition < riskItems.size()
						&& animatingView != null) {
					// Timeline: the row flips to 90 degrees over 400 ms; at 400 ms it is restyled
					// and flips back over 400 ms; about 1700 ms later it slides out; 500 ms after
					// that it is removed from the list.
					AnimatorHelper.animate(animatingView, "rotationX",
							new float[] {0f, 90f}).setDuration(400L).start();

					postDelayed(new Runnable() {
						@Override
						public void run() {
							final ScanItem item = riskItems.get(selectedPosition);
							final View v = animatingView.findViewById(R.id.rl_cell_block);
							v.setBackgroundResource(0);
							int resId;
							// Rows tagged `bottom` get the last-row background so that the list's
							// bottom edge keeps its shape.
							if ("bottom".equals(animatingView.getTag())) {
								resId = R.drawable.btn_list_last_bg_remove;
							} else {
								resId = R.drawable.btn_list_bg_remove;
							}
							if (Build.VERSION.SDK_INT >= 16) {
								setBackgroundCompat(v, getResources()
										.getDrawable(resId));
							} else {
								v.setBackgroundDrawable(getResources()
										.getDrawable(resId));
							}

							final ImageView iconCheckMark = (ImageView) animatingView
									.findViewById(R.id.iv_call_icon);
							iconCheckMark.setImageDrawable(getResources()
									.getDrawable(R.drawable.img_mainui_remove_ok));
							iconCheckMark.setVisibility(View.VISIBLE);

							final ImageView iconLock = (ImageView) animatingView
									.findViewById(R.id.key);
							iconLock.setImageDrawable(getResources()
									.getDrawable(R.drawable.img_mainui_remove_lockicon));
							final View filterArrow = animatingView
									.findViewById(R.id.iv_filter_arrow);
							filterArrow.setVisibility(View.GONE);

							final TextView title = (TextView) animatingView
									.findViewById(R.id.tv_detail_subitem_desc);
							title.setText(FacebookScanActivity.this
									.getString(R.string.fix_concern_message));
							title.setTextColor(getResources().getColor(
									R.color.fpsa_detail_title_remove));

							final TextView curState = (TextView) animatingView
									.findViewById(R.id.tv_privacy_level);
							curState.setTextColor(getResources()
									.getColor(
											R.color.fpsa_detail_subtitle_remove));
							// Options holding the string "null" are treated as switch settings,
							// and the label comes from `array_switch_setting` indexed by the
							// chosen value; for example, "1" picks entry 1. Otherwise the label is
							// looked up in the options map by the integer key.
							if ((item.getOptions().values().contains("null") ? true
									: false)) {
								curState.setText(getResources().getStringArray(
										R.array.array_switch_setting)[Integer
										.parseInt(selectionState.getCurrent())]);
							} else {
								curState.setText((CharSequence) item.getOptions().get(Integer
										.valueOf(Integer.parseInt(selectionState.getCurrent()))));
							}
							AnimatorHelper.animate(animatingView, "rotationX",
									new float[] {90f, 0f}).setDuration(400L).start();

							postDelayed(new Runnable() {
								@Override
								public void run() {
									postDelayed(new Runnable() {
										@Override
										public void run() {

											final AnimationSet set = new AnimationSet(
													true);
											final Animation slideOut = AnimationUtils
													.loadAnimation(FacebookScanActivity.this,
															android.R.anim.slide_out_right);
											slideOut.setDuration(500);
											// The height animation lasts 100 ms longer than the
											// 500 ms slide, so the row keeps shrinking after it
											// leaves the screen.
											final Animation alphaAnimation = createCollapseAnimation(
													animatingView, false,
													slideOut.getDuration());

											set.addAnimation(slideOut);
											set.addAnimation(alphaAnimation);
											animatingView.startAnimation(set);

											postDelayed(
															new Runnable() {
																@Override
																public void run() {
																	// Checked again because the list may have changed
																	// during the delays; `removeRiskItem` then updates
																	// the total, the model and the stored JSON.
																	if (selectedPosition >= 0 && selectedPosition < riskItems
																			.size()) {
																		riskItems.remove(selectedPosition);
																		resultAdapter.notifyDataSetChanged();

																		removeRiskItem();
																	}
																}
															},
															slideOut
																	.getDuration());
										}
									},
											1300L);
								}
							}, 400L);
						}
					}, 400L);
				}
				break;
			default:
			}
		}
	};

	/**
	 * Collects risky items from all groups on a background thread, then swaps them into
	 * `riskItems` on the UI thread.
	 */
	private void reloadView() {
		Log.d(TAG, "reloadView...");
		final List<ScanGroup> groups = new ArrayList<ScanGroup>(privacyItems);
		final AsyncTask asyncTask = new AsyncTask() {

			@Override
			protected void onPreExecute() {
				// Invalidated before the background pass reads its copy of `privacyItems`.
				resultAdapter.notifyDataSetInvalidated();
			}

			@Override
			protected Object doInBackground(final Object... params) {
				final ArrayList list = new ArrayList();
				try {
					for (ScanGroup group : groups) {
						for (final ScanItem m : group.getItems()) {
							if (m.isRisk()) {
								list.add(m);
							}
						}
					}
					Log.i(TAG, "risk number is " + list.size());
				} catch (final Exception e) {
					e.printStackTrace();
				}
				return list;
			}

			@Override
			protected void onPostExecute(final Object object) {
				try {
					final List<ScanItem> list = (ArrayList<ScanItem>) object;
					Log.i(TAG, "risk list size " + list.size());
					// The risk header is hidden only when there are groups but none of their items
					// is risky, meaning everything passed; an empty scan keeps the header.
					if (list.size() == 0 && privacyItems.size() > 0) {
						riskListView.setHeaderViewVisibility(false);
					} else {
						riskListView.setHeaderViewVisibility(true);
						riskListView.setHeaderMsg(R.string.privacy_listview_header_risk);
					}

					scanNumberView.setText(String.valueOf(scanTotal));

					// Cleared and refilled rather than replaced, so the list object handed to the
					// adapter in `onCreate` stays the same.
					riskItems.clear();
					riskItems.addAll(list);
					resultAdapter.notifyDataSetChanged();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		};

		asyncTask.execute();
	}

	/**
	 * Zero concerns gives the `odd` label in green with the header hidden; one gives the `odd`
	 * label in orange; more gives `label1` in orange.
	 */
	private void updateStatusLabel() {
		if (scanTotal == 0) {
			riskListView.setHeaderViewVisibility(false);
			privacyLabelView.setText(getString(R.string.privacy_status_label_odd));
			Log.d(TAG, "tvPrivacyLabel:" + getString(R.string.privacy_status_label_odd));
			scanNumberView.setTextColor(getResources().getColor(R.color.fpsa_green));
		} else {
			if (scanTotal == 1) {
				    String labelStr = getString(R.string.privacy_status_label_odd);
				    if (labelStr == null){
							labelStr = getString(R.string.privacy_status_label1);
				    }
					privacyLabelView.setText(labelStr);
					scanNumberView.setTextColor(getResources()
							.getColor(R.color.fpsa_orange));
			} else {
				privacyLabelView
						.setText(getString(R.string.privacy_status_label1));
			}
			scanNumberView.setTextColor(getResources()
					.getColor(
							R.color.fpsa_orange));
		}
	}

	private String getLoginAccount() {
		return PreferencesHelper.getInstance(getApplicationContext())
				.getStringWithDefault("logingAcc", "");
	}

	/**
	 * Does nothing once the activity is destroyed or finishing. Otherwise it shows a dialog that
	 * cannot be cancelled, whose OK button finishes this screen and opens the welcome screen.
	 */
	private void showErrorDialog() {
		if (isActivityAlive && !isFinishing()) {
			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getString(R.string.errorMsgDialogMsg))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										final DialogInterface dialog,
										final int which) {
									dialog.dismiss();
									finish();
									startWelcomeActivity();
								}
							}).show();
		}
	}

	/**
	 * Reuses one dialog, created on first use, and only updates its message afterwards; failures
	 * while showing are ignored.
	 */
	private void showProgressDialog(final String message) {
		try {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(this, "", message, true,
						false);
			} else {
				progressDialog.setMessage(message);
				progressDialog.show();
			}
		} catch (Exception ex) {
		}
	}

	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Sends the item id and new value through the controller's setting manager; the result comes
	 * back later as message 2. Returns true whenever building the request throws nothing, not when
	 * the change succeeds.
	 */
	private boolean changeItemSetting(final String itemId, final String current) {
		boolean result = false;
		try {
			controller.builder()
					.setManager(controller.new SettingConfigManager())
					.putSetting("itemId", itemId)
					.putSetting("current", current)
					.setPageFinishedListener(new FacebookScanController.PageFinishedListener() {

						@Override
						public void onPageFinished(final String url) {
							dismissProgressDialog();
							Log.e(TAG, url);

						}
					}).stop();
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Called only when `SDK_INT` is at least 16, where `View.setBackground` exists.
	 */
	@TargetApi(16)
	private void setBackgroundCompat(final View view, final Drawable d) {
		view.setBackground(d);
	}

	/**
	 * Runs after the row has been removed from `riskItems`, so the remaining size becomes the new
	 * concern total; for example, 4 rows left gives 4.
	 */
	private void removeRiskItem() {
		Log.d(TAG, "remove " + selectedPosition + " from risk list");
		selectedPosition = -1;
		scanTotal = riskItems.size();
		scanNumberView.setText(String.valueOf(scanTotal));
		updateStatusLabel();

		// Copies the new value into the matching item of the full model; a non-empty update state
		// stops the outer loop after the first match.
		selectionState.setUpdateState("");
		for (final ScanGroup group : privacyItems) {
			for (final ScanItem item : group.getItems()) {
				if (item.getId().equals(
						selectionState.getId())) {
					item.setCurrent(selectionState.getCurrent());
					selectionState.setUpdateState("break");
					Log.d(TAG, "updated original data model");
					break;
				}
			}
			if (selectionState.getUpdateState() != null && selectionState.getUpdateState().length() > 0) {
				break;
			}
		}

		// Must run before the id is reset below, because it reads `selectionState`.
		updateResultJson(); // for storage layer
		selectionState.setId("");
		animatingView = null;
	}

	/**
	 * Here called with `collapse` false. The height is first set to the measured height, then
	 * shrinks in proportion to time; for example, 120 px at half time gives 60 px and reaches 0 at
	 * the end. The view is made invisible at the start.
	 */
	private static Animation createCollapseAnimation(final View view,
			final boolean collapse, final long delay) {
		final int origHeight = view.getMeasuredHeight();
		if (collapse) {
			view.getLayoutParams().height = 0;
		} else { // back to original
			view.getLayoutParams().height = origHeight;
		}
		view.setVisibility(View.INVISIBLE);
		final Animation a = new Animation() {
			@Override
			protected void applyTransformation(final float interpolatedTime,
					final Transformation t) {
				final int newHeight = collapse ? (int) (origHeight * interpolatedTime)
						: (int) (origHeight * (1 - interpolatedTime));
				view.getLayoutParams().height = newHeight;
				view.requestLayout();
				if (interpolatedTime == 1) {
					if (!collapse) {

					}
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(100L + delay);
		return a;
	}

	/**
	 * Writes the new value into `scanJson` through `JSONHelper` and stores the wrapped record
	 * again; a blank result leaves both the JSON and the provider untouched.
	 */
	private void updateResultJson() {
		try {
			final String newJsonStr = new JSONHelper()
					.updateItemCurrent(scanJson, selectionState.getId(),
							selectionState.getCurrent());
			if (FontProvider.isNotBlank(newJsonStr)) {
				scanJson = newJsonStr;
				final JSONObject jsonObj = new JSONObject();
				jsonObj.put("FBPSE", new JSONObject(scanJson));
				jsonObj.put("fb_account", getLoginAccount());
				jsonObj.put("total", scanTotal);
				Log.d(TAG, "update JSON");
				Log.d(TAG, jsonObj.toString());
				saveToProvider(jsonObj.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Starts the controller's logout and posts a 20-second fallback that does the same local
	 * sign-out if the page never finishes.
	 */
	private void signOut() {
		Log.d(TAG, "logout");
		showProgressDialog(getString(R.string.signing_out));
		final Runnable r = new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, "force close logout progress dialog");
				dismissProgressDialog();
				// Both paths check `loggedIn` first, so whichever runs second changes nothing.
				if (PreferencesHelper.getInstance(getApplicationContext())
						.getBoolean("loggedIn")) {
					PreferencesHelper.getInstance(getApplicationContext())
							.putBoolean("loggedIn", false);
					PreferencesHelper.getInstance(getApplicationContext())
							.putString("logingAcc", "");

					final Intent intent = new Intent(FacebookScanActivity.this, WelcomeActivity.class);
					startActivity(intent);
					try {
						getContentResolver()
								.delete(Uri.parse("content://com.pelsavio.tmmssuite.enterprise.provider.private/private"),null, null);
						finish();
					} catch (Exception ignored) {
					}
				}
			}
		};
		controller
				.builder()
				.setManager(controller.new LogoutManager())
				.setPageFinishedListener(new FacebookScanController.PageFinishedListener() {

					@Override
					public void onPageFinished(final String url) {
						// Page finished in time: the fallback is cancelled before the local
						// sign-out steps run.
						handler.removeCallbacks(r);
						dismissProgressDialog();
						if (PreferencesHelper
								.getInstance(getApplicationContext()).getBoolean("loggedIn")) {
							PreferencesHelper
									.getInstance(getApplicationContext())
									.putBoolean("loggedIn", false);
							PreferencesHelper
									.getInstance(getApplicationContext())
									.putString("logingAcc", "");
							try {
								getContentResolver()
										.delete(Uri.parse("content://com.pelsavio.tmmssuite.enterprise.provider.private/private"),
												null, null);
							} catch (Exception ignored) {
							}
							final Intent intent = new Intent(
									FacebookScanActivity.this,
									WelcomeActivity.class);
							startActivity(intent);
							finish();
						}
					}
				}).stop();
		handler.postDelayed(r, 20000);
	}


	/**
	 * Shows the progress dialog through the pre-scan listener; the new scan JSON arrives later as
	 * message 3, which dismisses it.
	 */
	private void rescan() {
		Log.i(TAG, "refresh setting page and rescan");
		controller
				.builder()
				.setManager(controller.new PrivacyScanManager())
				.setPreScanListener(new FacebookScanController.PreScanListener() {

					@Override
					public void onBeforeScan() {
						showProgressDialog(getString(R.string.progressDialogMsg));
					}
				}).stop();
	}

	/**
	 * Shows the stored account. Sign-out builds an intent with the sign-out extra and signs out
	 * here only when `verifyAndStart` returns true.
	 */
	private void showSignOutDialog() {
		final String account = PreferencesHelper.getInstance(this).getString("logingAcc");
		new AlertDialog.Builder(this)
				.setTitle(R.string.menu_fbaccount)
				.setMessage(account)
				.setPositiveButton(getString(R.string.sign_out),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog,
									final int whichButton) {
								final Intent intent = new Intent(FacebookScanActivity.this, FacebookScanActivity.class);
								intent.putExtra(FacebookScanActivity.signOutExtraKey, true);
								if (WelcomeActivity.verifyAndStart(FacebookScanActivity.this,
										intent)) {
									Log.d(TAG, "logout facebook");
									UpdateManager
											.getInstance(getApplicationContext());
									signOut();
								}
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog,
									final int whichButton) {

							}
						})

				.show();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.facebook_scan_setting_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Home finishes this screen and the logout item opens the sign-out dialog; every selection is
	 * reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.item_facebook_logout:
				showSignOutDialog();
				break;
			default:
				break;
		}
		return true;
	}
}

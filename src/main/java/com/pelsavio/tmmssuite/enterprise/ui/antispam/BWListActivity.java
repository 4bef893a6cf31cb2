/*
 * Shows the black list or the white list of contacts and lets the user add, edit and delete
 * entries through numbered managed dialogs. onCreate reads the list and its type from the intent,
 * picks BlackListHelper or WhiteListHelper, and wraps it in BWListAdapter, which binds each cursor
 * row and opens the options dialog on a long press. The add and edit dialogs write through the
 * helper and requery its cursor. Deletions run in AsyncTasks behind a modal progress dialog. The
 * static currentInstance is set on create and cleared on back or destroy, and listeners and task
 * completions act only while it is non-null.
 */
package com.pelsavio.tmmssuite.enterprise.ui.antispam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antispam.contact.Contact;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.util.Utils;

public class BWListActivity extends SherlockListActivity {

	/**
	 * Caches a row's child views in its tag so bindView does not search the row again on each
	 * bind.
	 */
	protected class ViewHolder {

		TextView titleView;
		TextView summaryView;
		ImageView checkMark;
	}

	/**
	 * Cursor adapter with empty from/to mappings, so all binding is done by hand in bindView; it
	 * also serves as the list's long-press listener.
	 */
	public class BWListAdapter extends SimpleCursorAdapter implements AdapterView.OnItemLongClickListener {

		/**
		 * Owns the cursor and maps rows to Contact objects.
		 */
		protected BWListHelper contactManager;
		protected boolean longPressEnabled;

		/**
		 * Replaces the adapter's cursor with the helper's contacts cursor.
		 */
		public void refreshContacts() {
			changeCursor(contactManager.getCursor());
		}

		/**
		 * Replaces the adapter's cursor with a freshly obtained one from the
		 * helper.
		 */
		public void reloadContacts() {
			changeCursor(contactManager.forceGetCursor());
		}

		public BWListAdapter(Context context, int layout, BWListHelper contactManager, boolean longPressEnabled) {
			// The cursor starts null and is set by refreshContacts only after contactManager is
			// assigned, since refreshContacts reads it.
			super(context, layout, null, new String[0], new int[0]);
			this.contactManager = contactManager;
			this.longPressEnabled = longPressEnabled;
			refreshContacts();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The superclass inflates the layout given to the constructor, and the holder is then
			// attached to it.
			View v = super.newView(context, cursor, parent);
			ViewHolder holder = new ViewHolder();
			holder.titleView = (TextView) v.findViewById(R.id.itemTitle);
			holder.summaryView = (TextView) v.findViewById(R.id.itemSummary);
			holder.checkMark = (ImageView) v.findViewById(R.id.check_mark);
			v.setTag(holder);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			Contact contact = contactManager.contactFromCursor(cursor);
			holder.titleView.setText(contact.name);
			holder.summaryView.setText(contact.number);
			// The check mark is hidden on every row of this list.
			holder.checkMark.setVisibility(View.GONE);
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// The position is passed to the helper, so it must index the same rows as the
			// adapter's cursor; the contact is kept for the edit and delete dialogs.
			selectedContact = contactManager.getContact(position);
			showDialog(DIALOG_ID_CONTACT_OPTIONS);
			return true;
		}
	}

	protected static final String LOG_TAG = "BWListActivity";

	/**
	 * Ids for showDialog; each managed dialog is built once by onCreateDialog and refreshed by
	 * onPrepareDialog before each show.
	 */
	protected static final int DIALOG_ID_ADD_CONTACT = 257;
	protected static final int DIALOG_ID_SELECT_ADD_CONTACT_OPTIONS = 258;
	protected static final int DIALOG_ID_EDIT_CONTACT = 259;
	protected static final int DIALOG_ID_ALL_OPERATIONS = 260;
	protected static final int DIALOG_ID_DELETE_SELECTED_CONTACTS = 261;
	protected static final int DIALOG_ID_CONTACT_OPTIONS = 262;
	protected static final int DIALOG_ID_DELETING_PROGRESS = 263;

	/**
	 * 1 selects the black list and any other value selects the white list; if extras exist but
	 * lack working_list, getInt gives 0 and the white list is used.
	 */
	protected int workingList = 1;
	protected int listType = 0;

	public BWListHelper getContactManager() {
		return contactAdapter.contactManager;
	}

	/**
	 * Static so dialog listeners and async tasks can reach the live activity.
	 */
	public static BWListActivity currentInstance = null;
	protected BWListAdapter contactAdapter;
	protected Contact selectedContact;
	String overflowLabel = "99+";

	boolean deletingAll = false;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_antispam_bwlist);
		// The view with id empty is shown whenever the adapter has no rows.
		getListView().setEmptyView(findViewById(R.id.empty));

		Bundle data = getIntent().getExtras();
		if (data != null) {
			workingList = data.getInt("working_list");
			listType = data.getInt("list_type");
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.icon_logo_mobilesecurity);
		// The black list adapter is built with longPressEnabled true and the white list adapter
		// with false.
		if (workingList == 1) {
			actionBar.setTitle(R.string.black_list);
			contactAdapter = new BWListAdapter(this, R.layout.contact_item, new BlackListHelper(this, listType),
					true);
		} else {
			actionBar.setTitle(R.string.white_list);
			contactAdapter = new BWListAdapter(this, R.layout.contact_item, new WhiteListHelper(this, listType), false);
		}
		setListAdapter(contactAdapter);
		// A long press on either list opens the contact options dialog through the adapter.
		getListView().setOnItemLongClickListener(contactAdapter);

		// Set only after the adapter exists, because listeners reach the helper through
		// getContactManager.
		currentInstance = this;
		Utils.fixTileMode(findViewById(R.id.rootLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.contactlist_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		ListView lv = getListView();
		Log.v("antispam", "lv.getChildCount()=" + lv.getChildCount());
		MenuItem deleteSelected = menu.findItem(R.id.item_delete);
		MenuItem deleteAll = menu.findItem(R.id.item_deleteall);
		// Both delete items are disabled while the list is empty; after each change the code calls
		// supportInvalidateOptionsMenu so this check runs again.
		if (lv.getCount() == 0) {
			deleteSelected.setEnabled(false);
			deleteAll.setEnabled(false);
		} else {
			deleteSelected.setEnabled(true);
			deleteAll.setEnabled(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Log.d(LOG_TAG, "onOptionsItemSelected" + item.getItemId());
		if (item.getItemId() == R.id.item_add) {
			showDialog(DIALOG_ID_SELECT_ADD_CONTACT_OPTIONS);
		} else if (item.getItemId() == R.id.item_delete) {
			// Deleting chosen entries happens in a separate activity, which receives the same list
			// and type.
			Intent i = new Intent(this, BWListDeleteActivity.class);
			i.putExtra("working_list", workingList);
			i.putExtra("list_type", listType);
			startActivity(i);
		} else if (item.getItemId() == R.id.item_deleteall) {
			showDialog(DIALOG_ID_ALL_OPERATIONS);
		} else {
			// Home is the up button enabled in onCreate and closes the screen; other ids go to the
			// superclass.
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				break;
			}
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// The add dialog instance is reused between shows, so its fields are cleared each time.
		case DIALOG_ID_ADD_CONTACT: {
			EditText et = (EditText) dialog.findViewById(R.id.user_name);
			et.setText("");
			et = (EditText) dialog.findViewById(R.id.phone_number);
			et.setText("");
		}
			break;
		case DIALOG_ID_EDIT_CONTACT: {
			// The edit dialog is filled with the contact picked by the most recent long press.
			if (selectedContact != null) {
				EditText et = (EditText) dialog.findViewById(R.id.user_name);
				et.setText(selectedContact.name);
				et = (EditText) dialog.findViewById(R.id.phone_number);
				et.setText(selectedContact.number);
			}
		}
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;

		switch (id) {
		case DIALOG_ID_ADD_CONTACT: {
			// The entry view is inflated once and captured by the save listener, which reads its
			// fields on click.
			LayoutInflater factory = LayoutInflater.from(this.getApplicationContext());
			final View textEntryView = factory.inflate(R.layout.add_contact_manually, null);

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Contact contact = new Contact();
					EditText et = (EditText) textEntryView.findViewById(R.id.user_name);
					contact.name = et.getText().toString();
					et = (EditText) textEntryView.findViewById(R.id.phone_number);
					contact.number = et.getText().toString();
					// Blank fields are replaced with the configured unknown contact and unknown
					// number texts before saving.
					if (contact.name.length() <= 0) {
						contact.name = AppConfig.getUnknownContactText();
					}
					if (contact.number.length() <= 0) {
						contact.number = AppConfig.getUnknownNumberText();
					}

					if (currentInstance != null) {
						BWListHelper manager = currentInstance.getContactManager();
						// A duplicate number only adds a toast; the cursor is requeried and the
						// menu refreshed in every case so the list and delete items match the
						// table.
						Contact.Result2 result = manager.addContact(contact);
						if (Contact.Result2.DUPLICATED == result) {
							Toast.makeText(BWListActivity.this, R.string.duplicated_phone_number, Toast.LENGTH_LONG)
									.show();
						}
						contactAdapter.contactManager.requeryCursor();
						supportInvalidateOptionsMenu();
					}
				}
			};

			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			};

			builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(this.getString(R.string.add_contact_title)).setView(textEntryView)
					.setPositiveButton(R.string.save, listener).setNegativeButton(R.string.cancel, cancelListener)
					.create();
			break;
		}
		case DIALOG_ID_EDIT_CONTACT: {
			// Built only when a contact is selected; otherwise this case leaves dialog null.
			if (selectedContact != null) {
				LayoutInflater factory = LayoutInflater.from(this.getApplicationContext());
				final View textEntryView = factory.inflate(R.layout.add_contact_manually, null);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Contact contact = new Contact();
						EditText et = (EditText) textEntryView.findViewById(R.id.user_name);
						String name = et.getText().toString();
						if (name.length() == 0) {
							contact.name = AppConfig.getUnknownContactText();
						} else {
							contact.name = name;
						}
						et = (EditText) textEntryView.findViewById(R.id.phone_number);
						String number = et.getText().toString();
						if (number.length() == 0) {
							contact.number = AppConfig.getUnknownNumberText();
						} else {
							contact.number = number;
						}
						if (currentInstance != null) {
							BWListHelper manager = currentInstance.getContactManager();
							// The old contact identifies the row and the new one carries the
							// edits; the list is requeried only on SUCCESS, and DUPLICATED or
							// UNKNOWN_NUMBER show a toast instead.
							Contact.Result2 result = manager.modifyContact(selectedContact, contact);
							if (Contact.Result2.SUCCESS == result) {
								manager.requeryCursor();
							} else if (Contact.Result2.DUPLICATED == result) {
								Toast.makeText(BWListActivity.this, R.string.duplicated_phone_number,
										Toast.LENGTH_LONG).show();
							} else if (Contact.Result2.UNKNOWN_NUMBER == result) {
								Toast.makeText(BWListActivity.this, R.string.empty_phone_number, Toast.LENGTH_LONG)
										.show();
							}
						}
					}
				};

				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				};

				builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.edit_contact_title).setView(textEntryView)
						.setPositiveButton(R.string.save, listener).setNegativeButton(R.string.cancel, cancelListener)
						.create();
			}
			break;
		}
		case DIALOG_ID_DELETE_SELECTED_CONTACTS: {
			AlertDialog.Builder bui = new AlertDialog.Builder(this);
			bui.setTitle(R.string.confirm);
			bui.setMessage(R.string.confirm_delete_selected_contacts);
			bui.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The progress dialog goes up before the task starts and is dismissed in the
					// task's completion.
					showDialog(DIALOG_ID_DELETING_PROGRESS);
					new DeleteSelectedTask().execute();
				}
			});

			bui.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});
			dialog = bui.create();
			break;
		}
		case DIALOG_ID_SELECT_ADD_CONTACT_OPTIONS: {

			ArrayAdapter<CharSequence> dataAdapter = ArrayAdapter.createFromResource(this, R.array.add_contact_options,
					R.layout.single_text_view);

			String title = this.getString(R.string.add_contact_title);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					Intent i;

					// Choices 0 to 3 open the import screen with import_contact_type 1 to 4 in the
					// same order; choice 4 opens manual entry.
					switch (which) {
					case 0:
						i = new Intent(BWListActivity.this, BWListImportActivity.class);
						i.putExtra("import_contact_type", 1);
						startActivity(i);
						break;

					case 1:
						i = new Intent(BWListActivity.this, BWListImportActivity.class);
						i.putExtra("import_contact_type", 2);
						startActivity(i);
						break;

					case 2:
						i = new Intent(BWListActivity.this, BWListImportActivity.class);
						i.putExtra("import_contact_type", 3);
						startActivity(i);
						break;
					case 3:
						i = new Intent(BWListActivity.this, BWListImportActivity.class);
						i.putExtra("import_contact_type", 4);
						startActivity(i);
						break;

					case 4:
						showDialog(DIALOG_ID_ADD_CONTACT);
						break;
					}
				}
			};

			builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(title).setAdapter(dataAdapter, listener).create();
			break;
		}
		case DIALOG_ID_ALL_OPERATIONS: {
			AlertDialog.Builder bui = new AlertDialog.Builder(this);
			bui.setTitle(R.string.confirm);
			bui.setMessage(R.string.confirm_delete_all_contacts);
			bui.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					showDialog(DIALOG_ID_DELETING_PROGRESS);
					deletingAll = true;
					new DeleteAllTask().execute();
				}
			});

			bui.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});
			dialog = bui.create();
			break;
		}
		case DIALOG_ID_CONTACT_OPTIONS: {
			builder = new AlertDialog.Builder(this);
			// Item 0 edits and item 1 deletes the long-pressed contact.
			builder.setTitle(R.string.options).setItems(R.array.longpress_bwcontact_options,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								showDialog(DIALOG_ID_EDIT_CONTACT);
								break;
							case 1:
								showDialog(DIALOG_ID_DELETE_SELECTED_CONTACTS);
								break;
							}
						}
					});
			dialog = builder.create();
			break;
		}
		case DIALOG_ID_DELETING_PROGRESS: {
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setMessage(this.getString(R.string.wait_deleting));
			dlg.setIndeterminate(true);
			// Cannot be cancelled by the user, so it stays until a delete task's completion
			// dismisses it.
			dlg.setCancelable(false);
			dialog = dlg;
			break;
		}
		}
		return dialog;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(LOG_TAG, "onStop()");
		// Deactivates the adapter's cursor while the screen is hidden; onWindowFocusChanged
		// reloads it when the list shows up empty over a non-empty table.
		UICursorHelper.deactivateListViewCursor(contactAdapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(LOG_TAG, "onPause()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "onResume()");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.d(LOG_TAG, "onWindowFocusChanged(" + String.valueOf(hasFocus) + ")");
		if (hasFocus) {
			// An empty list view over a non-empty table means the cursor is stale
			if (UICursorHelper.isListViewEmpty(this.getListView())) {
				// The table follows workingList the same way the helper did in onCreate: 1 means
				// the black list table, anything else the white list table.
				String BWTable;
				if (workingList == 1) {
					BWTable = "TMBlockedBlackList";
				} else {
					BWTable = "TMBlockedWhiteList";
				}
				if (!UICursorHelper.isTableEmpty(BWTable)) {
					Log.d(LOG_TAG, "force reset the ListView cursor");
					if (null != contactAdapter) {
						// reloadContacts uses forceGetCursor, so a new cursor replaces the one
						// deactivated in onStop.
						contactAdapter.reloadContacts();
						supportInvalidateOptionsMenu();
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared so a delete task that finishes later skips the UI update.
		currentInstance = null;
		Log.d(LOG_TAG, "onDestroy()");
		UICursorHelper.closeListViewCursor(contactAdapter);
	}

	@Override
	public void onBackPressed() {
		// Cleared here too, ahead of onDestroy.
		currentInstance = null;
		super.onBackPressed();
	}

	// To delete contact in ASYNC mode
	private class DeleteAllTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Runs on a worker thread and reaches the helper through the outer activity, not through
		 * currentInstance.
		 */
		protected Void deleteAllInBackground(Void... v) {
			BWListActivity.this.contactAdapter.contactManager.deleteAllContacts();
			return null;
		}

		@Override
		protected Void doInBackground(Void... v) {
			return deleteAllInBackground(v);
		}

		protected void onDeleteAllComplete(Void params) {
			// Runs on the UI thread and reads currentInstance, which may not be the activity that
			// started the task; when it is null nothing happens.
			BWListActivity activity = currentInstance;
			if (activity != null) {
				activity.dismissDialog(DIALOG_ID_DELETING_PROGRESS);
				activity.contactAdapter.contactManager.requeryCursor();
				activity.supportInvalidateOptionsMenu();
				// Drops the selection so later edit or delete dialogs do not act on a removed
				// contact.
				activity.selectedContact = null;
			}
		}

		@Override
		protected void onPostExecute(Void params) {
			onDeleteAllComplete(params);
		}
	}

	private class DeleteSelectedTask extends AsyncTask<Void, Void, Void> {

		protected Void deleteSelectedInBackground(Void... v) {
			// With no contact selected nothing is deleted, yet the completion still dismisses the
			// progress dialog and requeries.
			if (BWListActivity.this.selectedContact != null) {
				BWListActivity.this.contactAdapter.contactManager.deleteContact(BWListActivity.this.selectedContact);
			}
			return null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return deleteSelectedInBackground(params);
		}

		protected void onDeleteSelectedComplete(Void params) {
			BWListActivity activity = currentInstance;
			if (activity != null) {
				activity.dismissDialog(DIALOG_ID_DELETING_PROGRESS);
				activity.contactAdapter.contactManager.requeryCursor();
				activity.supportInvalidateOptionsMenu();
				activity.selectedContact = null;
			}

		}

		@Override
		protected void onPostExecute(Void params) {
			onDeleteSelectedComplete(params);
		}
	}

}

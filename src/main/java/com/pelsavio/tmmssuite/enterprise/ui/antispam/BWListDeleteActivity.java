/*
 * Shows the black or white list as a checkable list and runs a confirmed operation on the checked
 * entries before closing. onCreate picks a BlackListHelper or WhiteListHelper from the
 * "working_list" extra and wraps it in BWListDeleteAdapter. That adapter is both the list's
 * adapter and its click listener, and it keeps the checked contacts in selectedContacts. The
 * delete menu item opens a confirm dialog whose OK button shows a non-cancelable progress dialog
 * and starts an AsyncTask. When the task ends, the main thread dismisses the dialog, reloads the
 * helper, clears the selection and finishes. Cursor lifecycle is handed to UICursorHelper in
 * onStart, onStop and onDestroy.
 */
package com.pelsavio.tmmssuite.enterprise.ui.antispam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antispam.contact.Contact;
import com.pelsavio.tmmssuite.enterprise.R;

import java.util.ArrayList;
import java.util.List;

public class BWListDeleteActivity extends SherlockListActivity {

    /**
     * Caches a row's three child views so bindView can skip findViewById when a row view is
     * recycled.
     */
    protected class ContactViewHolder {
        TextView titleView;
        TextView summaryView;
        ImageView checkMarkView;
    }

    /**
     * Binds rows from the helper's cursor and records which contacts the user checked. The check
     * state lives in selectedContacts. The tag on the check_mark view mirrors that state, so a
     * click can read the current state by comparing the tag's identity with checkedIcon.
     */
    public class BWListDeleteAdapter extends SimpleCursorAdapter implements
            AdapterView.OnItemClickListener {
        /**
         * Filled and emptied only by onItemClick and cleared after a task finishes; contains and
         * remove go by Contact.equals, and remove drops only the first equal element.
         */
        protected List<Contact> selectedContacts = new ArrayList<Contact>();
        BWListHelper source;
        protected boolean blackList = true;
        /**
         * Both bitmaps are decoded once per adapter and shared by every row; their object identity
         * is what onItemClick compares the tag against.
         */
        protected Bitmap checkedIcon;
        protected Bitmap uncheckedIcon;

        public BWListDeleteAdapter(Context context, int layout, BWListHelper lh,
                boolean blackList) {
            // The from and to arrays are empty, so SimpleCursorAdapter binds no columns itself and
            // bindView fills the views. The cursor starts as null and loadCursor supplies the real
            // one.
            super(context, layout, null, new String[] {}, new int[] {});
            source = lh;
            this.blackList = blackList;
            Resources res = context.getResources();
            checkedIcon = BitmapFactory.decodeResource(res,
                    R.drawable.ico_checked);
            uncheckedIcon = BitmapFactory.decodeResource(res,
                    R.drawable.ico_unchecked);
            // Runs last because loadCursor needs source, which is assigned above.
            loadCursor();
        }

        /**
         * changeCursor swaps in the helper's cursor of all records, and CursorAdapter closes the
         * cursor it replaces.
         */
        public void loadCursor() {
            Cursor cursor = source.getCursor();
            changeCursor(cursor);
        }

        /**
         * Loads forceGetCursor instead of getCursor; onWindowFocusChanged calls this when
         * the list looks empty while its table has rows.
         */
        public void resetCursor() {
            Cursor cursor = source.forceGetCursor();
            changeCursor(cursor);
        }

        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // The contact is fetched from the helper by row position, not from this adapter's
            // cursor. If it is null, only the icon toggles and the selection stays as it was.
            Contact contact = source.getContact(position);
            ImageView iv = (ImageView) view.findViewById(R.id.check_mark);

            if (iv != null) {
                // The comparison is by reference. A row whose tag was never set counts as
                // unchecked, so the first click checks it: the else branch shows checkedIcon, tags
                // it and adds the contact, and the size goes from 0 to 1.
                if (iv.getTag() == checkedIcon) {
                    iv.setImageBitmap(uncheckedIcon);
                    iv.setTag(uncheckedIcon);
                    if (contact != null) {
                        selectedContacts.remove(contact);
                    }
                } else {
                    iv.setImageBitmap(checkedIcon);
                    iv.setTag(checkedIcon);
                    if (contact != null) {
                        selectedContacts.add(contact);
                    }
                }
            }
            Log.d("BWListActivity", selectedContacts.size()
                            + " are selected");
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // super.newView inflates the row layout passed to the constructor; the holder is
            // attached as the view's tag for bindView.
            View rowView = super.newView(context, cursor, parent);
            ContactViewHolder holder = new ContactViewHolder();
            holder.titleView = (TextView) rowView.findViewById(R.id.itemTitle);
            holder.summaryView = (TextView) rowView
                    .findViewById(R.id.itemSummary);
            holder.checkMarkView = (ImageView) rowView
                    .findViewById(R.id.check_mark);
            rowView.setTag(holder);
            return rowView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Every view reaching here was made by newView, so its tag is always a
            // ContactViewHolder.
            ContactViewHolder holder = (ContactViewHolder) view.getTag();
            Contact contact = source.contactFromCursor(cursor);

            holder.titleView.setText(contact.name);
            holder.summaryView.setText(contact.number);

            // Recycled rows take their check state from selectedContacts rather than from the
            // previous row's icon. The tag is set together with the image so that onItemClick
            // reads the state the user sees.
            if (selectedContacts.contains(contact)) {
                Log.d("BWListActivity", contact.name + "is in selected list");
                holder.checkMarkView.setImageBitmap(checkedIcon);
                holder.checkMarkView.setTag(checkedIcon);
            } else {
                Log.d("BWListActivity", contact.name + "is in deselected list");
                holder.checkMarkView.setImageBitmap(uncheckedIcon);
                holder.checkMarkView.setTag(uncheckedIcon);
            }
        }
    }

    protected BWListDeleteAdapter listAdapter;
    /**
     * workingList 1 selects the black list and any other value the white list; listType is passed
     * through to the helper's constructor.
     */
    protected int workingList = 0;
    protected int listType = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.contactlist);
        getListView().setEmptyView(findViewById(R.id.empty));
        Bundle extras = getIntent().getExtras();
        // Without extras the black list is used. With extras but no "working_list" key, getInt
        // returns 0 and the white list is chosen.
        workingList = 1;
        if (extras != null) {
            workingList = extras.getInt("working_list");
            listType = extras.getInt("list_type");
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.icon_logo_mobilesecurity);
        if (workingList == 1) {
            actionBar.setTitle(R.string.on_black_list);
            listAdapter = new BWListDeleteAdapter(this, R.layout.contact_item,
                    new BlackListHelper(this, listType), true);
        } else {
            actionBar.setTitle(R.string.white_list);
            listAdapter = new BWListDeleteAdapter(this, R.layout.contact_item,
                    new WhiteListHelper(this, listType), false);
        }
        setListAdapter(listAdapter);
        // The adapter doubles as the click listener, which is how a tap on a row toggles its check
        // mark.
        getListView().setOnItemClickListener(listAdapter);
    }

    protected void onStart() {
        super.onStart();
        Log.d("BWListDeleteActivity", "onStart()");
        // Cursor handling is paired across the lifecycle: it is refreshed here, deactivated in
        // onStop and closed in onDestroy.
        UICursorHelper.updateListViewCursor(listAdapter);
    }

    protected void onStop() {
        super.onStop();
        Log.d("BWListDeleteActivity", "onStop()");
        UICursorHelper.deactivateListViewCursor(listAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("BWListDeleteActivity", "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("BWListDeleteActivity", "onResume()");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d("BWListDeleteActivity", "onWindowFocusChanged(" + String.valueOf(hasFocus) + ")");
        if (!hasFocus) {
            return;
        }

        // The table checked for records follows workingList: TMBlockedBlackList for 1 and
        // TMBlockedWhiteList otherwise.
        String tableName = "TMBlockedWhiteList";
        if (workingList == 1) {
            tableName = "TMBlockedBlackList";
        }
        boolean isListViewEmpty = UICursorHelper.isListViewEmpty(getListView());

        // The list shows nothing although the table has records: reload the cursor.
        if (isListViewEmpty && !UICursorHelper.isTableEmpty(tableName)) {
            Log.d("BWListDeleteActivity", "force reset the ListView cursor");
            // listAdapter is set in onCreate, but it is null-checked here before the reload.
            if (listAdapter != null)
                listAdapter.resetCursor();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("BWListDeleteActivity", "onDestroy()");
        UICursorHelper.closeListViewCursor(listAdapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.contactlist_del_menu, menu);
        // item_deleteall is removed right after inflation, so this menu only offers deleting the
        // checked entries.
        menu.removeItem(R.id.item_deleteall);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Log.d("BWListActivity", "onOptionsItemSelected" + String.valueOf(item.getItemId()));
        if (item.getItemId() == R.id.item_delete) {
            // With nothing checked, the delete item does nothing and no dialog appears.
            if (listAdapter.selectedContacts.size() > 0) {
                showDialog(CONFIRM_DELETE_SELECTED_CONTACTS_DIALOG_ID);
            }
        } else if (item.getItemId() == R.id.item_deleteall) {
            showDialog(CONFIRM_DELETE_ALL_CONTACTS_DIALOG_ID);
        } else {
            switch (item.getItemId()) {
            // Home finishes the activity and still falls through to super, whose return value
            // becomes the result.
            case android.R.id.home:
                finish();
                break;
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Runs on a worker thread and calls the helper's deleteContact once per checked contact, in list
     * order. The progress dialog is shown before execute and dismissed in onDeleteFinished.
     */
    private class DeleteSelectedTask extends AsyncTask<Void, Void, Void> {
        protected Void deleteSelectedContacts(Void... arg0) {
            for (Contact contact : listAdapter.selectedContacts) {
                listAdapter.source.deleteContact(contact);
            }
            return null;
        }

        /**
         * Runs on the main thread via onPostExecute. The dialog is dismissed before finish, and
         * the helper is reloaded and the selection cleared before the activity closes.
         */
        protected void onDeleteFinished(Void result) {
            dismissDialog(WAIT_DELETE_CONTACT_DIALOG_ID);
            listAdapter.source.requeryCursor();
            listAdapter.selectedContacts.clear();
            finish();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            return deleteSelectedContacts(arg0);
        }

        protected void onPostExecute(Void result) {
            onDeleteFinished(result);
        }
    }

    private class DeleteAllTask extends AsyncTask<Void, Void, Void> {
        /**
         * The background step makes a single deleteAllContacts call on the helper, then the same finishing
         * steps as the selected-contacts task follow.
         */
        protected Void deleteAllContacts(Void... arg0) {
            listAdapter.source.deleteAllContacts();
            return null;
        }

        protected void onDeleteFinished(Void result) {
            dismissDialog(WAIT_DELETE_CONTACT_DIALOG_ID);
            listAdapter.source.requeryCursor();
            listAdapter.selectedContacts.clear();
            finish();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            return deleteAllContacts(arg0);
        }

        protected void onPostExecute(Void result) {
            onDeleteFinished(result);
        }
    }

    /**
     * Ids for managed dialogs: showDialog calls onCreateDialog once per id, and the activity keeps
     * the created dialog for later showDialog and dismissDialog calls.
     */
    protected static final int CONFIRM_DELETE_ALL_CONTACTS_DIALOG_ID = 260;
    protected static final int CONFIRM_DELETE_SELECTED_CONTACTS_DIALOG_ID = 261;
    protected static final int WAIT_DELETE_CONTACT_DIALOG_ID = 262;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
        case CONFIRM_DELETE_SELECTED_CONTACTS_DIALOG_ID:
            d = new AlertDialog.Builder(this)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.confirm_delete_selected_contacts)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The wait dialog is shown before the task starts so it is
                                    // already up when onDeleteFinished calls dismissDialog with
                                    // the same id.
                                    showDialog(WAIT_DELETE_CONTACT_DIALOG_ID);
                                    new DeleteSelectedTask().execute();
                                }
                            }).setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                // The builder's button already closes the dialog, so cancel needs
                                // no action.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
            break;
        case CONFIRM_DELETE_ALL_CONTACTS_DIALOG_ID:
            d = new AlertDialog.Builder(this)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.confirm_delete_all_contacts)
                    .setPositiveButton(
                            R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showDialog(WAIT_DELETE_CONTACT_DIALOG_ID);
                                    new DeleteAllTask().execute();
                                }
                            }).setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
            break;
        case WAIT_DELETE_CONTACT_DIALOG_ID:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.wait_deleting));
            pd.setIndeterminate(true);
            // Not cancelable, so it stays until the task's finishing step dismisses it.
            pd.setCancelable(false);
            d = pd;
            break;
        default:
            // Ids not handled here go to the superclass.
            d = super.onCreateDialog(id);
        }
        return d;
    }
}

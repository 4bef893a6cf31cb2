/*
 * Lets the user check entries from one of four sources and sends them to the contact manager of
 * BWListActivity.currentInstance. The sources are phone contacts, the call log, the SMS inbox and
 * the blocked-record database. onCreate chooses a ContactCursorAdapter subclass from the
 * "import_contact_type" extra. Each subclass queries its source through ContactOperImpl and turns
 * cursor rows into Contact objects, while checked rows collect in the activity's selectedContacts.
 * Menu items start ImportSelectedTask or ImportAllTask behind a non-cancelable progress dialog.
 * Each task counts the contacts for which addContact returns SUCCESS, toasts the count, reloads the
 * manager if the count is above zero, and finishes.
 */
package com.pelsavio.tmmssuite.enterprise.ui.antispam;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antispam.contact.BlockedContact;
import com.pelsavio.tmmssuite.antispam.contact.Contact;
import com.pelsavio.tmmssuite.antispam.contact.ContactOper;
import com.pelsavio.tmmssuite.antispam.contact.ContactOperImpl;
import com.pelsavio.tmmssuite.antispam.contact.LabeledContact;
import com.pelsavio.tmmssuite.antispam.contact.MessageContact;
import com.pelsavio.tmmssuite.antispam.contact.RecentContact;
import com.pelsavio.tmmssuite.antispam.db.DbWrapImpl;
import com.pelsavio.tmmssuite.antispam.db.DbWrapper;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.antispam.util.DateFormatter;
import com.pelsavio.tmmssuite.enterprise.R;

import java.util.ArrayList;
import java.util.List;

public class BWListImportActivity extends SherlockListActivity {

    /**
     * Caches a row's title, summary and check-mark views so bindView avoids repeated findViewById
     * calls.
     */
    class ContactViewHolder {
        TextView titleView;
        TextView summaryView;
        ImageView checkMarkView;
    }

    /**
     * Holds the check-toggle logic shared by all four sources. Subclasses supply getContactAt for
     * clicks, bindContactRow for drawing, and getContactFromCursor for ImportAllTask. The state is
     * kept as in the delete screen: the selection list plus a check_mark tag that is compared by
     * identity with checkedIcon.
     */
    abstract class ContactCursorAdapter extends SimpleCursorAdapter implements
            AdapterView.OnItemClickListener {

        protected Bitmap checkedIcon;
        protected Bitmap uncheckedIcon;
        protected ContactOper contactOper;

        public ContactCursorAdapter(Context context, int layout, Cursor c,
                String[] from, int[] to) {
            super(context, layout, c, from, to);
            // contactOper is created here, so it is already set when each subclass constructor
            // runs its query.
            contactOper = new ContactOperImpl(context);

            // getResources here is the enclosing activity's, not the context argument's; the icons
            // differ from the delete screen's.
            Resources res = getResources();
            checkedIcon = BitmapFactory.decodeResource(res, R.drawable.check_n);
            uncheckedIcon = BitmapFactory.decodeResource(res,
                    R.drawable.uncheck_n);
        }

        abstract Contact getContactAt(int position);

        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // getContactAt moves this adapter's cursor to the clicked row. It returns null if that
            // move fails, and then only the icon toggles.
            Contact contact = getContactAt(position);
            ImageView iv = (ImageView) view.findViewById(R.id.check_mark);
            if (iv != null) {
                // A tag that was never set counts as unchecked, so a row's first click always
                // checks it and adds the contact.
                if (iv.getTag() == checkedIcon) {
                    iv.setImageBitmap(uncheckedIcon);
                    iv.setTag(uncheckedIcon);

                    if (contact != null) {
                        Log.d("BWListActivity", "onItemClick, select: " + contact.name);
                        selectedContacts.remove(contact);
                    }
                } else {
                    iv.setImageBitmap(checkedIcon);
                    iv.setTag(checkedIcon);

                    if (contact != null) {
                        Log.d("BWListActivity", "onItemClick, deselect: " + contact.name);
                        selectedContacts.add(contact);
                    }
                }
            }
            Log.d("BWListActivity", selectedContacts.size() + " are selected");
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View rowView = super.newView(context, cursor, parent);
            ContactViewHolder holder = new ContactViewHolder();
            holder.titleView = (TextView) rowView.findViewById(R.id.itemTitle);
            holder.summaryView = (TextView) rowView.findViewById(R.id.itemSummary);
            holder.checkMarkView = (ImageView) rowView.findViewById(R.id.check_mark);
            // newView shows the unchecked image but sets no tag; bindContactRow sets the tag and
            // the matching image.
            holder.checkMarkView.setImageBitmap(uncheckedIcon);
            rowView.setTag(holder);
            return rowView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ContactViewHolder holder = (ContactViewHolder) view.getTag();
            // The drawing is delegated to the subclass, which reads the current cursor row itself.
            bindContactRow(cursor, holder);
        }

        abstract boolean bindContactRow(Cursor cursor, ContactViewHolder holder);

        abstract Contact getContactFromCursor(Cursor cursor);
    }

    class SystemContactAdapter extends ContactCursorAdapter {

        public SystemContactAdapter(Context context, int layout) {
            // The superclass starts with no cursor. The unqualified cursor is the activity's
            // field, not an adapter field, so each adapter's query result is also stored there.
            super(context, layout, null, new String[] {}, new int[] {});
            cursor = contactOper.queryPhoneContacts();
            // changeCursor makes the query the adapter's cursor; onDestroy later reaches it
            // through getCursor to close it.
            changeCursor(cursor);
        }

        @Override
        Contact getContactAt(int position) {
            Cursor cursor = getCursor();
            LabeledContact lc = null;
            // moveToPosition fails for a position outside the cursor, in which case null is
            // returned.
            if (cursor.moveToPosition(position)) {
                lc = contactOper.readContact(cursor);
            }
            return lc;
        }

        @Override
        boolean bindContactRow(Cursor cursor, ContactViewHolder holder) {
            boolean ret = true;
            LabeledContact lc = contactOper.readContact(cursor);
            if (lc != null) {
                // Phone contacts show the number as the title and the label as the summary, unlike
                // the other sources, which show a name when known.
                holder.titleView.setText(lc.number);
                holder.summaryView.setText(lc.label);
                holder.checkMarkView.setImageBitmap(uncheckedIcon);
                // The check state comes from selectedContacts, which goes by Contact.equals, so a
                // recycled row never keeps the previous row's mark.
                if (selectedContacts.contains(lc)) {
                    holder.checkMarkView.setImageBitmap(checkedIcon);
                    holder.checkMarkView.setTag(checkedIcon);
                } else {
                    holder.checkMarkView.setImageBitmap(uncheckedIcon);
                    holder.checkMarkView.setTag(uncheckedIcon);
                }
            } else {
                ret = false;
            }
            return ret;
        }

        @Override
        Contact getContactFromCursor(Cursor cursor) {
            return contactOper.readContact(cursor);
        }
    }

    class CallHistoryAdapter extends ContactCursorAdapter {

        protected Bitmap incomingCallIcon;
        protected Bitmap outgoingCallIcon;
        protected Bitmap missedCallIcon;

        public CallHistoryAdapter(Context context, int layout) {
            super(context, layout, null, new String[] {}, new int[] {});

            // The call log query replaces the activity's cursor field and becomes this adapter's
            // cursor.
            cursor = contactOper.queryCallLog();
            changeCursor(cursor);

            Resources res = context.getResources();
            incomingCallIcon = BitmapFactory.decodeResource(res,
                    R.drawable.ic_log_incoming_call);
            outgoingCallIcon = BitmapFactory.decodeResource(res,
                    R.drawable.ic_log_outgoing_call);
            missedCallIcon = BitmapFactory.decodeResource(res,
                    R.drawable.ic_log_missing_call);
        }

        @Override
        Contact getContactAt(int position) {
            Cursor cursor = getCursor();
            RecentContact rc = null;
            if (cursor.moveToPosition(position)) {
                rc = contactOper.readCallLog(cursor);
            }
            return rc;
        }

        @Override
        boolean bindContactRow(Cursor cursor, ContactViewHolder holder) {
            boolean ret = true;
            RecentContact contact = contactOper.readCallLog(cursor);
            if (contact != null) {
                // When the call log name equals AppConfig's unknown-contact text, the number is
                // shown instead. For example, a call from a number with no saved contact is titled
                // with that number.
                if (!contact.name
                        .equals(AppConfig.getUnknownContactText())) {
                    holder.titleView.setText(contact.name);
                } else {
                    holder.titleView.setText(contact.number);
                }

                // The summary is the call's date passed through DateFormatter.formatSmartDate with
                // this activity as context.
                holder.summaryView.setText(DateFormatter.formatSmartDate(BWListImportActivity.this,
                        contact.date));
                holder.checkMarkView.setImageBitmap(uncheckedIcon);
                if (selectedContacts.contains(contact)) {
                    holder.checkMarkView.setImageBitmap(checkedIcon);
                    holder.checkMarkView.setTag(checkedIcon);
                } else {
                    holder.checkMarkView.setImageBitmap(uncheckedIcon);
                    holder.checkMarkView.setTag(uncheckedIcon);
                }
            } else {
                ret = false;
            }
            return ret;
        }

        @Override
        Contact getContactFromCursor(Cursor cursor) {
            return contactOper.readCallLog(cursor);
        }
    }

    class MessageRecordAdapter extends ContactCursorAdapter {

        public MessageRecordAdapter(Context context, int layout) {
            super(context, layout, null, new String[] {}, new int[] {});

            // The SMS inbox query becomes this adapter's cursor.
            cursor = contactOper.querySmsInbox();
            changeCursor(cursor);
        }

        @Override
        Contact getContactAt(int position) {
            Cursor cursor = getCursor();
            MessageContact mc = null;
            if (cursor.moveToPosition(position)) {
                mc = contactOper.readMessage(cursor);
            }
            return mc;
        }

        @Override
        boolean bindContactRow(Cursor cursor, ContactViewHolder holder) {
            boolean ret = true;
            MessageContact contact = contactOper.readMessage(cursor);
            if (contact != null) {
                // The same unknown-name rule as the call log applies: the number is shown when the
                // name equals the unknown-contact text.
                if (!contact.name
                        .equals(AppConfig.getUnknownContactText())) {
                    holder.titleView.setText(contact.name);
                } else {
                    holder.titleView.setText(contact.number);
                }
                // The summary shows the message body rather than a date.
                holder.summaryView.setText(contact.body);
                holder.checkMarkView.setImageBitmap(uncheckedIcon);
                if (selectedContacts.contains(contact)) {
                    holder.checkMarkView.setImageBitmap(checkedIcon);
                    holder.checkMarkView.setTag(checkedIcon);
                } else {
                    holder.checkMarkView.setImageBitmap(uncheckedIcon);
                    holder.checkMarkView.setTag(uncheckedIcon);
                }
            } else {
                ret = false;
            }
            return ret;
        }

        @Override
        Contact getContactFromCursor(Cursor cursor) {
            return contactOper.readMessage(cursor);
        }
    }

    class AntiSpamContactAdapter extends ContactCursorAdapter {
        /**
         * A DbWrapImpl is created per adapter and opened on "anti-spam.db" in the constructor,
         * before the blocked records are queried from it.
         */
        private DbWrapper database = new DbWrapImpl();

        public AntiSpamContactAdapter(Context context, int layout) {
            super(context, layout, null, new String[] {}, new int[] {});
            if (database != null) {
                database.open(context, "anti-spam.db");
            }
            // The blocked-records query goes through the opened DbWrapper rather than a content
            // provider, unlike the other three sources.
            cursor = contactOper.queryBlockedRecords(database);
            changeCursor(cursor);
        }

        @Override
        Contact getContactAt(int position) {
            BlockedContact bc = null;
            Cursor cursor = getCursor();
            // A null cursor yields null, the same as a failed move to the position.
            if (cursor != null) {
                if (cursor.moveToPosition(position)) {
                    bc = contactOper.readBlockRecord(cursor);
                }
            }
            return bc;
        }

        @Override
        boolean bindContactRow(Cursor cursor, ContactViewHolder holder) {
            boolean ret = true;
            BlockedContact contact = contactOper.readBlockRecord(cursor);
            if (contact != null) {
                // Blocked records show the number as the title and the block time, passed through
                // formatSmartDate, as the summary.
                holder.titleView.setText(contact.number);
                holder.summaryView.setText(DateFormatter.formatSmartDate(
                        BWListImportActivity.this, contact.blockTime));
                holder.checkMarkView.setImageBitmap(uncheckedIcon);
                if (selectedContacts.contains(contact)) {
                    holder.checkMarkView.setImageBitmap(checkedIcon);
                    holder.checkMarkView.setTag(checkedIcon);
                } else {
                    holder.checkMarkView.setImageBitmap(uncheckedIcon);
                    holder.checkMarkView.setTag(uncheckedIcon);
                }
            } else {
                ret = false;
            }
            return ret;
        }

        @Override
        Contact getContactFromCursor(Cursor cursor) {
            return contactOper.readBlockRecord(cursor);
        }
    }

    protected Handler handler = new Handler();
    /**
     * Holds the cursor from the most recent adapter constructor; onDestroy closes the adapter's
     * cursor through getCursor instead.
     */
    protected Cursor cursor = null;
    protected ContactCursorAdapter listAdapter = null;
    /**
     * Shared by the activity and its adapters. Rows add and remove entries on the main thread, and
     * ImportSelectedTask reads it on a worker thread.
     */
    protected List<Contact> selectedContacts = new ArrayList<Contact>();

    @Override
    protected void onDestroy() {
        // The adapter's cursor is closed before super.onDestroy; the isClosed check keeps an
        // already closed cursor from being closed again.
        if (listAdapter != null) {
            Cursor cur = listAdapter.getCursor();
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
            if (listAdapter instanceof AntiSpamContactAdapter
                    && ((AntiSpamContactAdapter) listAdapter).database != null) {
                ((AntiSpamContactAdapter) listAdapter).database.close();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("BWListActivity", "ImportContactsActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactlist);
        Bundle extras = getIntent().getExtras();
        // Defaults to 1, phone contacts, when there are no extras. With extras lacking the key,
        // getInt returns 0, which matches no branch and throws IllegalArgumentException.
        int contactType = 1;
        if (extras != null) {
            contactType = extras.getInt("import_contact_type");
        }

        getListView().setEmptyView(findViewById(R.id.empty));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.icon_logo_mobilesecurity);
        // 1 is phone contacts, 2 the call log, 3 the SMS inbox and 4 the blocked-record database;
        // each sets its own title.
        if (contactType == 1) {
            listAdapter = new SystemContactAdapter(this, R.layout.contact_item);
            actionBar.setTitle(R.string.system_contacts);
        } else if (contactType == 2) {
            listAdapter = new CallHistoryAdapter(this, R.layout.contact_item);
            actionBar.setTitle(R.string.call_history);
        } else if (contactType == 3) {
            listAdapter = new MessageRecordAdapter(this, R.layout.contact_item);
            actionBar.setTitle(R.string.msg_records);
        } else if (contactType == 4) {
            listAdapter = new AntiSpamContactAdapter(this, R.layout.contact_item);
            actionBar.setTitle(R.string.annoy_records);
        } else {
            throw new IllegalArgumentException();
        }

        setListAdapter(listAdapter);
        // The adapter handles taps itself, toggling check marks and selectedContacts.
        getListView().setOnItemClickListener(listAdapter);
    }

    /**
     * The one managed dialog id, shown before either import task starts and dismissed when the
     * task ends.
     */
    protected static final int IMPORT_DIALOG_ID = 101;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.import_contact_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids other than IMPORT_DIALOG_ID yield null here without calling the superclass.
        Dialog d = null;
        switch (id) {
        case IMPORT_DIALOG_ID:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.wait_importing));
            pd.setIndeterminate(true);
            // Not cancelable, so the user waits until the task's finishing step dismisses it.
            pd.setCancelable(false);
            d = pd;
            break;
        }
        return d;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Import does not check for an empty selection. With nothing checked, the task returns 0,
        // the toast reports 0 and the activity closes.
        if (item.getItemId() == R.id.item_import) {
            showDialog(IMPORT_DIALOG_ID);
            new ImportSelectedTask().execute();
        } else if (item.getItemId() == R.id.item_importall) {
            showDialog(IMPORT_DIALOG_ID);
            new ImportAllTask().execute();
        } else {
            switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes the activity and still falls through to super, whose value is
                // returned.
                finish();
                break;
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private class ImportSelectedTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... arg0) {
            return importSelectedContacts(arg0);
        }

        protected void onPostExecute(Integer result) {
            onImportFinished(result);
        }

        protected Integer importSelectedContacts(Void... arg0) {
            // Works through the static BWListActivity.currentInstance; when it is null nothing is
            // passed on and the count stays 0.
            BWListActivity bwlActivity = BWListActivity.currentInstance;
            int imported = 0;
            if (bwlActivity != null) {
                try {
                    for (Contact contact : selectedContacts) {
                        // Only a SUCCESS result counts. For example, three checked contacts where
                        // addContact succeeds for two give a count of 2.
                        if (bwlActivity.getContactManager().addContact(contact) == Contact.Result2.SUCCESS) {
                            imported++;
                        }
                    }
                } catch (Exception e) {
                    Log.d("BWListImportActivity", "An exception occurred in ImportTask - " + e.getMessage());
                    e.printStackTrace();
                }
            }
            return imported;
        }

        protected void onImportFinished(Integer result) {
            // Runs on the main thread after doInBackground, and the progress dialog is dismissed
            // before the toast.
            dismissDialog(IMPORT_DIALOG_ID);
            int imported = result;
            Toast.makeText(BWListImportActivity.this,
                    String.format(getString(R.string.import_summary), imported), Toast.LENGTH_LONG).show();
            if (imported > 0) {
                // The manager is reloaded only when at least one contact succeeded.
                BWListActivity.currentInstance.getContactManager().requeryCursor();
            }
            finish();
        }
    }

    private class ImportAllTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... arg0) {
            return importAllContacts(arg0);
        }

        protected void onPostExecute(Integer result) {
            onImportFinished(result);
        }

        protected Integer importAllContacts(Void... arg0) {
            int imported = 0;
            if (BWListActivity.currentInstance != null) {
                try {
                    // Walks this adapter's own cursor from the first row on the worker thread,
                    // moving the same cursor the list draws from.
                    Cursor cursor = listAdapter.getCursor();
                    boolean hasNext = false;
                    // A null or empty cursor skips the loop and yields a count of 0.
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            Contact contact = listAdapter.getContactFromCursor(cursor);
                            // Each row is converted by the subclass's getContactFromCursor and
                            // passed to addContact, whether or not it is checked.
                            if (BWListActivity.currentInstance.getContactManager().addContact(contact) == Contact.Result2.SUCCESS) {
                                imported++;
                            }
                            // The loop ends when moveToNext returns false after the last row.
                            hasNext = cursor.moveToNext();
                        } while (hasNext);
                    }
                } catch (Exception e) {
                    Log.d("BWListImportActivity", "An exception occurred in ImportAllTask - " + e.getMessage());
                    e.printStackTrace();
                }
            }
            return imported;
        }

        protected void onImportFinished(Integer result) {
            dismissDialog(IMPORT_DIALOG_ID);
            int imported = result;
            Toast.makeText(BWListImportActivity.this,
                    String.format(getString(R.string.import_summary), imported), Toast.LENGTH_LONG).show();
            // As with selected import, the reload happens only on a positive count, and finish
            // follows either way.
            if (imported > 0) {
                BWListActivity.currentInstance.getContactManager().requeryCursor();
            }
            finish();
        }
    }
}

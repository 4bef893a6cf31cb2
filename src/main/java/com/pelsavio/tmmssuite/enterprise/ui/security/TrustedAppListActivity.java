/*
 * Lists the privacy-approved apps and packages from PrivacyApprovedDb through a cursor adapter,
 * and lets the user open an entry's details, add entries or delete a selection. A tap opens
 * PrivacyAppDetailActivity, unless selection mode is on. A long press, or the Delete menu item,
 * enters selection mode: toggleSelection records each row in selectedItems by package name or file
 * path, together with its type, and keeps the adapter's checked positions in step. The action
 * bar's Delete runs DeleteAppsTask in the background, which then closes selection mode and reloads
 * the cursor. The Add menu item opens a chooser that starts the add-from-history or the
 * add-from-installed activity.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antimalware.db.PrivacyApprovedDb;
import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity.PrivacySourceType;
import com.pelsavio.tmmssuite.enterprise.R;

import java.util.HashMap;
import java.util.Map;

public class TrustedAppListActivity extends SherlockListActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private PrivacyApprovedDb database;
    private TrustedAppAdapter cursorAdapter;
    /**
     * Maps the row key (package name for apps, file location for packages) to the type, which
     * decides which removal method the delete task calls.
     */
    private Map<String, PrivacySourceType> selectedItems;
    private ActionMode actionMode = null;
    /**
     * Decides whether a tap toggles a row or opens its details, and is kept in step with
     * actionMode.
     */
    private boolean inSelectionMode;
    private ProgressDialog progressDialog;

    public TrustedAppListActivity() {
        selectedItems = new HashMap<String, PrivacySourceType>();
        inSelectionMode = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        getSupportActionBar().setTitle(R.string.privacy_trusted_app);

        database = PrivacyApprovedDb.getInstance(getApplicationContext());
        // The initial cursor is replaced on every onResume.
        cursorAdapter = new TrustedAppAdapter(getApplicationContext(), database.getApprovedList(), 2, false);
        setListAdapter(cursorAdapter);
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
        getListView().setEmptyView(findViewById(R.id.empty));
    }

    @Override
    protected void onResume() {
        // Requerying on every resume makes entries added in the add activities show up when the
        // user returns.
        cursorAdapter.changeCursor(PrivacyApprovedDb.getInstance(getApplicationContext())
                .getApprovedList());
        cursorAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Closes the adapter's current cursor.
        cursorAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Before the submenu opens, Delete is enabled only when the list has at least one row.
            case R.id.setting:
                ListView listView = getListView();
                MenuItem delete = item.getSubMenu().findItem(R.id.item_delete);
                int count = listView.getCount();
                if (count == 0) {
                    delete.setEnabled(false);
                } else {
                    delete.setEnabled(true);
                }
                break;
            case R.id.item_delete:
                enterSelectionMode();
                break;
            case R.id.item_add:
                // The id 100 matches the only case that onCreateDialog builds.
                showDialog(100);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.trusted_apps_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 100:
                // Dialog for adding approved app.
                String[] from = new String[] { getString(R.string.privacy_approval_scan_history),
                        getString(R.string.privacy_approval_installed_app) };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The index of the chosen item follows the order of the from array: 0 opens scan
                // history and 1 opens installed apps. setCancelable(false) stops the Back key from
                // closing the chooser.
                builder.setTitle(R.string.privacy_approval_add_from).setItems(from,
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent;
                                switch (which) {
                                    case 0:
                                        intent = new Intent();
                                        intent.setClass(getApplicationContext(),
                                                TrustedAppAddFromHistoryActivity.class);
                                        startActivity(intent);
                                        break;
                                    case 1:
                                        intent = new Intent();
                                        intent.setClass(getApplicationContext(),
                                                TrustedAppAddFromInstalledActivity.class);
                                        startActivity(intent);
                                        break;
                                }
                            }
                        }).setCancelable(false);
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In selection mode a tap toggles the row; otherwise it opens the entry's details.
        if (inSelectionMode) {
            toggleSelection(view, position);
        } else {
            openAppDetail(position);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press starts selection only when selection mode is off. Returning true consumes
        // the event in both cases.
        if (!inSelectionMode) {
            toggleSelection(view, position);
        }
        return true;
    }

    private void toggleSelection(View itemView, int position) {
        Cursor cursor = cursorAdapter.getCursor();
        ImageView checkedImageView = (ImageView) itemView.findViewById(R.id.appCheck);
        cursor.moveToPosition(position);

        PrivacySourceType type;
        String id = "";
        // The stored Type text is parsed into the enum; an unknown or null value falls back to
        // NONE.
        String typeStr = cursor.getString(cursor.getColumnIndex("Type"));
        try {
            type = PrivacySourceType.valueOf(typeStr);
        } catch (Exception e) {
            type = PrivacySourceType.NONE;
        }

        // Apps are keyed by package name, packages by file location
        if (type == PrivacySourceType.APP) {
            id = cursor.getString(cursor.getColumnIndex("PackageName"));
        } else if (type == PrivacySourceType.PACKAGE) {
            id = cursor.getString(cursor.getColumnIndex("FileLocate"));
        }

        // The adapter's checked positions change together with selectedItems so that rows redraw
        // with the right check icon after a reload.
        if (selectedItems.containsKey(id)) {
            selectedItems.remove(id);
            cursorAdapter.getCheckedPositions().remove(position);
            checkedImageView.setImageDrawable(getResources().getDrawable(R.drawable.uncheck_n));
        } else {
            selectedItems.put(id, type);
            cursorAdapter.getCheckedPositions().add(position);
            checkedImageView.setImageDrawable(getResources().getDrawable(R.drawable.check_n));
        }

        // Entering selection mode again here only retitles the bar; dropping to zero selections
        // closes it.
        if (selectedItems.size() > 0) {
            enterSelectionMode();
        } else {
            exitSelectionMode();
        }
    }

    private void openAppDetail(int position) {
        Cursor cursor = cursorAdapter.getCursor();
        // The cursor must be moved to the tapped row before the extras below read its columns.
        cursor.moveToPosition(position);

        Intent intent = new Intent();
        intent.setClass(this, PrivacyAppDetailActivity.class);
        intent.putExtra("KEY_APP_NAME",
                cursor.getString(cursor.getColumnIndex("AppName")));
        intent.putExtra("KEY_PACKAGE_NAME",
                cursor.getString(cursor.getColumnIndex("PackageName")));
        intent.putExtra("KEY_FILE_PATH",
                cursor.getString(cursor.getColumnIndex("FileLocate")));
        intent.putExtra("KEY_LEAK_BITS",
                cursor.getInt(cursor.getColumnIndex("MarsLeak")));
        intent.putExtra("KEY_TYPE",
                cursor.getString(cursor.getColumnIndex("Type")));
        intent.putExtra("KEY_RATING", cursor.getInt(cursor
                .getColumnIndex("MarsPrivacyRiskLevel")));
        // Tells the detail screen that it was opened from the approved list.
        intent.putExtra("KEY_FROM_APPROVE_LIST", true);
        startActivity(intent);
    }

    private void enterSelectionMode() {
        // The flag is set before reloadCursor so that the adapter switches to checkable rows. The
        // cursor is reloaded only when the bar is first created.
        inSelectionMode = true;
        if (actionMode == null) {
            actionMode = startActionMode(new ActionModeCallback());
            reloadCursor();
        }
        // For example, with 2 rows selected, the title is the "selected" string formatted with
        // "2"; entering from the Delete menu item shows "0".
        String title = String.format(getString(R.string.selected),
                String.valueOf(selectedItems.size()));
        actionMode.setTitle(title);
    }

    private void exitSelectionMode() {
        if (actionMode != null) {
            // finish() runs onDestroyActionMode, which clears the selection and reloads the cursor
            // before the flags are reset here.
            actionMode.finish();
            actionMode = null;
        }
        inSelectionMode = false;
    }

    private void reloadCursor() {
        // Checkability is set before the new cursor is attached, so the rows bind with the current
        // mode.
        cursorAdapter.setCheckable(inSelectionMode);
        cursorAdapter.changeCursor(PrivacyApprovedDb.getInstance(getApplicationContext())
                .getApprovedList());
        cursorAdapter.notifyDataSetChanged();
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                // Cleared after dismissal, so the next showProgress builds a new dialog.
                progressDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Adds the only action, Delete, and always shows it on the bar.
            menu.add(0, R.id.item_delete, 0, R.string.delete).setIcon(R.drawable.btn_delete)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.item_delete:
                    // The progress dialog stays up until showDeleteResult hides it on the UI
                    // thread.
                    showProgress();
                    DeleteAppsTask deleteAppsTask = new DeleteAppsTask();
                    deleteAppsTask.execute();
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs whenever the bar closes, whether by Done, Back or exitSelectionMode, so every
            // close drops the selection and redraws the rows as not checkable.
            selectedItems.clear();
            cursorAdapter.getCheckedPositions().clear();
            actionMode = null;
            inSelectionMode = false;
            reloadCursor();
        }

    }

    private class DeleteAppsTask extends AsyncTask<Void, Void, Integer> {
        private Map<String, PrivacySourceType> items;

        @Override
        protected void onPreExecute() {
            items = new HashMap<String, PrivacySourceType>(selectedItems);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return deleteSelected(params);
        }

        @Override
        protected void onPostExecute(Integer num) {
            showDeleteResult(num);
        }

        protected Integer deleteSelected(Void... params) {
            // APP entries are removed by package name; every other type is removed by its key
            // through removeApprovedFile.
            for (Map.Entry<String, PrivacySourceType> entry : items.entrySet()) {
                PrivacySourceType type = entry.getValue();
                if (type == PrivacySourceType.APP) {
                    database.removeApprovedApp(entry.getKey());
                } else {
                    database.removeApprovedFile(entry.getKey());
                }
            }

            // The count is the number of selected keys in the copy, and not a count of rows
            // confirmed as removed; onDestroyActionMode clears the selection on the UI thread.
            return items.size();
        }

        protected void showDeleteResult(Integer num) {
            hideProgress();
            String text;
            // Only counts above 1 use the plural string; 0 and 1 use the singular message.
            if (num > 1) {
                text = String.format(getString(R.string.toast_remove_apps), String.valueOf(num));
            } else {
                text = String.format(getString(R.string.toast_remove_app), String.valueOf(num));
            }
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            // Closing the bar here triggers onDestroyActionMode's reload, and the reload that
            // follows requeries the list again so the removed entries disappear.
            exitSelectionMode();
            reloadCursor();
        }
    }
}

/*
 * Shows the user's installed non-system apps in a list where the user ticks apps and adds them to
 * the privacy-approved database. onCreate loads the apps once, sorted by label, into
 * installedApps, and the adapter reads that same list. Each tap toggles an app in selectedApps and
 * opens or closes a contextual action bar that shows the selection count. The bar's Add action
 * shows a progress dialog and starts AddAppsTask, which stores each selected app, shows a toast
 * with the number added and closes the activity.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antimalware.db.PrivacyApprovedDb;
import com.pelsavio.tmmssuite.antimalware.mars.MarsResultDataHelper;
import com.pelsavio.tmmssuite.antimalware.scan.AppInfo;
import com.pelsavio.tmmssuite.enterprise.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TrustedAppAddFromInstalledActivity extends SherlockListActivity implements
        AdapterView.OnItemClickListener {
    /**
     * Filled by loadUserApps and handed to the adapter as the same list object, so a list position
     * indexes both.
     */
    private List<PackageInfo> installedApps;
    /**
     * Holds the same PackageInfo instances that are in installedApps, so membership checks compare
     * against those objects; emptied when the action bar is destroyed and after an add run.
     */
    private List<PackageInfo> selectedApps = new ArrayList<PackageInfo>();
    private InstalledAppAdapter adapter;
    /**
     * Non-null only while the contextual bar is shown; updateActionModeTitle creates it on the
     * first selection.
     */
    private ActionMode actionMode = null;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        getSupportActionBar().setTitle(R.string.privacy_approval_installed_app);

        // Loading and sorting run on the UI thread before the list is shown, and the sort loads
        // labels on every comparison.
        final List<PackageInfo> apps = loadUserApps();
        adapter = new InstalledAppAdapter(this, apps);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
        getListView().setEmptyView(findViewById(R.id.empty));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, so no menu event reaches the superclass.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PackageInfo app = installedApps.get(position);
        ImageView check = (ImageView) view.findViewById(R.id.appCheck);

        // A tap on a ticked app unticks it, and the row's check icon is updated in place without
        // rebinding the list.
        if (selectedApps.contains(app)) {
            selectedApps.remove(app);
            check.setImageDrawable(getResources().getDrawable(R.drawable.uncheck_n));
        } else {
            selectedApps.add(app);
            check.setImageDrawable(getResources().getDrawable(R.drawable.check_n));
        }

        // The first selection opens the bar and removing the last one closes it; finish() also
        // runs onDestroyActionMode, which clears the already empty selection again.
        if (selectedApps.size() > 0) {
            updateActionModeTitle();
        } else if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    private List<PackageInfo> loadUserApps() {
        installedApps = new ArrayList<PackageInfo>();
        List<PackageInfo> list = getPackageManager().getInstalledPackages(0);

        Comparator<Object> comparator = new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByLabel((PackageInfo) o1, (PackageInfo) o2);
            }

            public int compareByLabel(PackageInfo o1, PackageInfo o2) {
                // String.compareTo is case-sensitive, so "Zoo" sorts before "alpha" because
                // upper-case letters come before lower-case ones.
                return o1.applicationInfo.loadLabel(getPackageManager()).toString()
                        .compareTo(o2.applicationInfo.loadLabel(getPackageManager()).toString());
            }
        };

        // Only non-system apps are offered
        for (PackageInfo packageInfo : list) {
            // Keeps only packages whose FLAG_SYSTEM bit is clear.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                installedApps.add(packageInfo);
            }
        }

        Collections.sort(installedApps, comparator);
        return installedApps;
    }

    private void updateActionModeTitle() {
        if (actionMode == null) {
            // The bar is created once and then only retitled. For example, with 3 apps ticked, the
            // "selected" string is formatted with "3".
            actionMode = startActionMode(new ActionModeCallback());
        }
        String title = String.format(getString(R.string.selected),
                String.valueOf(selectedApps.size()));
        actionMode.setTitle(title);
    }

    private class InstalledAppAdapter extends BaseAdapter {
        private List<PackageInfo> apps;
        private LayoutInflater inflater;
        private AppViewHolder holder;
        private Context context;

        public InstalledAppAdapter(Context context, List<PackageInfo> apps) {
            this.apps = apps;
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int arg0) {
            return apps.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int arg0, View view, ViewGroup arg2) {
            // Inflates a new row on every call, and the check icon is rebuilt from selectedApps,
            // so ticks survive scrolling and notifyDataSetChanged.
            View convertView = inflater.inflate(R.layout.trusted_app_item, arg2, false);
            PackageInfo app = apps.get(arg0);
            PackageManager pm = context.getPackageManager();
            holder = new AppViewHolder();

            holder.icon = (ImageView) convertView.findViewById(R.id.appIcon);
            holder.icon.setImageDrawable(pm.getApplicationIcon(app.applicationInfo));
            holder.nameView = (TextView) convertView.findViewById(R.id.appName);
            holder.nameView.setText(pm.getApplicationLabel(app.applicationInfo).toString());
            holder.versionView = (TextView) convertView.findViewById(R.id.appVersion);
            holder.versionView.setText(app.versionName);
            holder.checkView = (ImageView) convertView.findViewById(R.id.appCheck);
            holder.checkView.setVisibility(View.VISIBLE);
            // Reads from installedApps rather than apps, which is valid only because both refer to
            // the same list.
            if (selectedApps.contains(installedApps.get(arg0))) {
                holder.checkView.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.check_n));
            } else {
                holder.checkView.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.uncheck_n));
            }
            convertView.setTag(holder);
            return convertView;
        }

    }

    private class AppViewHolder {
        ImageView icon;
        TextView nameView;
        TextView versionView;
        ImageView checkView;
    }

    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Adds the only action, Add, and always shows it on the bar.
            menu.add(0, R.id.item_add, 0, R.string.add).setIcon(R.drawable.icon_add)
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
                case R.id.item_add:
                    // The progress dialog stays up until showAddResult hides it after the
                    // background work finishes.
                    showProgress();
                    AddAppsTask addAppsTask = new AddAppsTask();
                    addAppsTask.execute();
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing here and refreshing the adapter removes every tick when the bar is closed
            // with Done or Back.
            selectedApps.clear();
            adapter.notifyDataSetChanged();
            actionMode = null;
        }

    }

    private class AddAppsTask extends AsyncTask<Void, Void, Integer> {
        private List<PackageInfo> appsToAdd;

        @Override
        protected void onPreExecute() {
            appsToAdd = new ArrayList<PackageInfo>(selectedApps);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return addSelectedApps(params);
        }

        @Override
        protected void onPostExecute(Integer num) {
            selectedApps.clear();
            showAddResult(num);
        }

        /**
         * Counts only ids above -1. For example, with 3 apps selected and 1 of them already
         * approved, the result is 2, provided addApprovedApp returns a non-negative id for the
         * other 2.
         */
        protected Integer addSelectedApps(Void... params) {
            int count = 0;
            long id = 0;
            for (PackageInfo app : appsToAdd) {
                id = addAppToTrusted(app);
                if (id > -1) {
                    count++;
                }
            }
            return count;
        }

        protected void showAddResult(Integer num) {
            hideProgress();
            String text;
            // Only counts above 1 use the plural string, so 0 and 1 both get the singular message.
            if (num > 1) {
                text = String.format(getString(R.string.toast_add_apps), String.valueOf(num));
            } else {
                text = String.format(getString(R.string.toast_add_app), String.valueOf(num));
            }
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            // Closes the activity after every run, including one where nothing was added.
            finish();
        }
    }

    private void showProgress() {
        if (progressDialog == null) {
            // A dialog is created only when none is kept, so a dialog that was never dismissed is
            // reused.
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        try {
            // A failure to show the dialog is printed and ignored, and the add task still runs.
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

    // Returns -1 if the app is already approved
    private long addAppToTrusted(PackageInfo pkgInfo) {
        String appName = pkgInfo.applicationInfo.loadLabel(getPackageManager()).toString();
        // Risk data comes from the stored scan result for the package. With no result, an empty
        // risk name and level 0 are stored.
        AppInfo appInfo = MarsResultDataHelper.getInstance(this).getInstalledAppInfo(
                pkgInfo.packageName);
        String riskName = "";
        int riskLevel = 0;
        if (appInfo != null) {
            riskName = appInfo.marsResult.riskName;
            riskLevel = appInfo.marsResult.riskLevel;
        }
        long id = 0;
        // Approval is checked by package name together with versionCode, so a newer version of an
        // approved app can be added as a new entry.
        if (!PrivacyApprovedDb.getInstance(this).isAppApproved(pkgInfo.packageName,
                pkgInfo.versionCode)) {
            id = PrivacyApprovedDb.getInstance(this).addApprovedApp(pkgInfo.packageName,
                    pkgInfo.versionCode, pkgInfo.versionName, appName,
                    pkgInfo.applicationInfo.sourceDir, riskName, riskLevel);
        } else {
            id = -1;
        }
        return id;
    }
}

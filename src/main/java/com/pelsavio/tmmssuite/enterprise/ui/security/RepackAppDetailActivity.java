/*
 * Shows the details of one app or package file flagged as repackaged, filled entirely from intent
 * extras: a list of five facts about the original app, plus a name, icon, version and risk rating
 * taken from a RepackEntity. onCreate copies the extras into fields, and the two button listeners
 * read those fields later when clicked. The approve button either adds the item to
 * PrivacyApprovedDb or, when the screen is opened from the approved list, removes it again. The
 * other button starts system uninstall for an app, or deletes the file for a package. Either
 * action closes the screen.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antimalware.db.PrivacyApprovedDb;
import com.pelsavio.tmmssuite.antimalware.ui.RepackEntity;
import com.pelsavio.tmmssuite.antispam.ui.HelpActivity;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.util.Utils;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.File;

public class RepackAppDetailActivity extends SherlockListActivity {
    private static final String LOG_TAG = LogTagUtil.getLogTag(RepackAppDetailActivity.class);

    private ImageView appIcon;
    private TextView appNameView;
    private TextView versionView;
    private TextView leakChannelView;
    private TextView moreInfoView;

    private ImageView ratingImageView;
    private TextView ratingView;

    /**
     * These hold the intent extras read in onCreate, and the click handlers in
     * setupButtonListeners use them afterwards.
     */
    private String filePath;
    private String packageName;
    private String appName;
    private String leakChannel;
    private String type;
    private int rating;

    /**
     * One row of the detail list: a localized title string paired with the value from the matching
     * intent extra.
     */
    private class DetailItem {
        public final String title;
        public final String content;

        DetailItem(String atitle, String acontent) {
            this.title = atitle;
            this.content = acontent;
        }
    }

    /**
     * Backs the list with a fixed array. The row count never changes after construction.
     */
    private class DetailAdapter extends BaseAdapter {
        private DetailItem[] items;
        private LayoutInflater inflater;

        public DetailAdapter(DetailItem[] i, Context c) {
            super();
            items = i;
            inflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position index boxed as an Integer, not the DetailItem, so callers of
            // getItem get an index.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DetailItem item = items[position];
            View v;
            if (convertView == null) {
                // inflate a new view
                v = inflater.inflate(R.layout.simple_title_content_list_item, null);
            } else {
                // reuse the recycled view
                v = convertView;
            }

            // Both text views are looked up on every bind, for fresh and recycled rows alike, so a
            // reused row is always overwritten with the current item.
            TextView title = (TextView) v.findViewById(R.id.list_item_title);
            TextView content = (TextView) v.findViewById(R.id.list_item_content);
            title.setText(item.title);
            content.setText(item.content);
            return v;
        }
    }

    private RepackEntity entity;
    private boolean fromApproveList;
    private boolean fromAddApprove;
    private String originalSha1;
    private String originalLabel;
    private String originalUrl;
    private String originalWebsite;
    private String originalPkgName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repack_item_detail);

        appIcon = (ImageView) findViewById(R.id.repack_app_icon);
        appNameView = (TextView) findViewById(R.id.repack_app_name);
        versionView = (TextView) findViewById(R.id.repack_app_version);
        leakChannelView = (TextView) findViewById(R.id.repack_leak_channel);

        moreInfoView = (TextView) findViewById(R.id.repack_detail_more_info);
        moreInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelp();
            }
        });

        // Listeners are attached before the extras are read. This works because they only touch
        // the fields when clicked, after onCreate has finished.
        setupButtonListeners();

        Utils.fixTileMode(findViewById(R.id.rootLayout));

        Intent i = getIntent();

        // Rows always appear in this order: SHA1, label, URL, website, package name.
        DetailItem[] items = new RepackAppDetailActivity.DetailItem[5];
        this.packageName = i.getStringExtra("KEY_PACKAGE_NAME");
        this.appName = i.getStringExtra("KEY_APP_NAME");
        this.filePath = i.getStringExtra("KEY_FILE_PATH");
        this.type = i.getStringExtra("KEY_TYPE");
        // A missing rating defaults to 0, which falls to the default branch of the switch below,
        // so no rating is shown.
        this.rating = i.getIntExtra("KEY_RATING", 0);

        // Each title is paired with its matching extra below.
        String sha1Title = getString(R.string.repack_original_sha1);
        String labelTitle = getString(R.string.repack_original_label);
        String urlTitle = getString(R.string.repack_original_url);
        String websiteTitle = getString(R.string.repack_original_website);
        String pkgNameTitle = getString(R.string.repack_original_pkgname);

        originalSha1 = i.getStringExtra("KEY_ORIGINAL_APP_SHA1");
        // A missing extra leaves this row's content null.
        DetailItem item = new DetailItem(sha1Title, originalSha1);
        items[0] = item;

        originalLabel = i.getStringExtra("KEY_ORIGINAL_APP_LABEL");
        item = new DetailItem(labelTitle, originalLabel);
        items[1] = item;

        originalUrl = i.getStringExtra("KEY_ORIGINAL_APP_URL");
        item = new DetailItem(urlTitle, originalUrl);
        items[2] = item;

        originalWebsite = i.getStringExtra("KEY_ORIGINAL_APP_WEBSITE");
        item = new DetailItem(websiteTitle, originalWebsite);
        items[3] = item;

        originalPkgName = i.getStringExtra("KEY_ORIGINAL_APP_PKGNAME");
        item = new DetailItem(pkgNameTitle, originalPkgName);
        items[4] = item;

        // Both flags default to false. The first turns the screen into removal mode; the second
        // hides the uninstall button.
        fromApproveList = i.getBooleanExtra("KEY_FROM_APPROVE_LIST", false);
        fromAddApprove = i.getBooleanExtra("KEY_FROM_ADD_APPROVE", false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        if (fromApproveList) {
            getSupportActionBar().setTitle(R.string.repack_approve_app);
        } else {
            getSupportActionBar().setTitle(R.string.details);
        }

        Button uninstall = (Button) findViewById(R.id.repack_action_uninstall);
        // KEY_TYPE must be present, because compareTo on a null type throws. Only the APP type
        // relabels the button; other types keep the layout's text.
        if (this.type.compareTo(RepackEntity.RepackSourceType.APP.name()) == 0) {
            uninstall.setText(R.string.repack_button_uninstall);
        }
        if (fromAddApprove) {
            uninstall.setVisibility(View.GONE);
        }

        // The entity resolves the label, icon, version and installed state that drive the views
        // below.
        entity = RepackEntity.create(this, packageName, this.appName, this.filePath, this.type);
        // When there is no label, the package name is shown instead.
        if (entity.label != null) {
            appNameView.setText(entity.label);
        } else {
            appNameView.setText(packageName);
        }

        if (entity.icon != null) {
            appIcon.setImageDrawable(entity.icon);
        } else {
            appIcon.setVisibility(View.GONE);
        }

        if (entity.version != null) {
            versionView.setText(entity.version);
        } else {
            versionView.setVisibility(View.GONE);
        }

        // The uninstall button ends up hidden if any of three things holds: the add-approve flow,
        // the entity not being installed, or removal mode.
        if (!entity.installed) {
            findViewById(R.id.repack_action_uninstall).setVisibility(View.GONE);
        }

        // Approve and remove approve share the same button
        if (fromApproveList) {
            // In removal mode the approve button is the only action left, so it is resized to wrap
            // its text.
            findViewById(R.id.repack_action_uninstall).setVisibility(View.GONE);
            Button btn = (Button) findViewById(R.id.repack_action_approve);
            btn.setText(R.string.repack_approve_remove);
            btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        if (items != null) {
            DetailAdapter adapter = new DetailAdapter(items, this);
            setListAdapter(adapter);
        } else {
            setListAdapter(null);
        }

        ratingImageView = (ImageView) findViewById(R.id.repack_rating_detail_img);
        ratingView = (TextView) findViewById(R.id.repack_rating_detail);
        // Only -1 changes the rating widgets; every other value leaves the layout's defaults.
        switch (rating) {
            case -1:
                // high risk rating
                ratingImageView.setImageResource(R.drawable.icon_status_high_risk);
                ratingView.setText(R.string.repack_rating_high);
                ratingView.setTextColor(Color.rgb(0xDC, 0x0F, 0x0F));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; every other item is handled by the superclass.
        boolean result = true;

        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void setupButtonListeners() {
        final View btnApprove = findViewById(R.id.repack_action_approve);
        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same flag that set the button text decides here whether a click adds or
                // removes approval.
                if (!fromApproveList) {
                    // Add to approve list
                    if (type.compareTo(RepackEntity.RepackSourceType.APP.name()) == 0) {
                        // For apps, the version code and name are read at click time. If the
                        // package is no longer found, a toast is shown and the method returns,
                        // leaving the screen open and nothing recorded.
                        PackageManager pm = getPackageManager();
                        PackageInfo packInfo = null;
                        try {
                            packInfo = pm.getPackageInfo(packageName, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            Toast.makeText(getApplicationContext(),
                            		R.string.repack_unable_to_add_approve,
                                   Toast.LENGTH_SHORT).show();
                            return;
                        }
                        PrivacyApprovedDb.getInstance(RepackAppDetailActivity.this).addApprovedApp(packageName,
                             packInfo.versionCode, packInfo.versionName, entity.label, filePath, leakChannel, rating);

                    } else {
                        // Non-app items are recorded without version data, keyed by package name
                        // and file path.
                        PrivacyApprovedDb.getInstance(RepackAppDetailActivity.this).addApprovedPackage(
                            packageName, entity.label, filePath, leakChannel, rating);
                    }

                    Toast.makeText(getApplicationContext(), R.string.repack_approve_added, Toast.LENGTH_SHORT)
                            .show();
                    finish();
                } else {
                    // remove approve
                    if (type.compareTo(RepackEntity.RepackSourceType.APP.name()) == 0) {
                        // Removal is keyed by package name for apps and by file path for
                        // everything else, matching how each kind was added.
                        PrivacyApprovedDb.getInstance(RepackAppDetailActivity.this).removeApprovedApp(packageName);
                    } else {
                        PrivacyApprovedDb.getInstance(RepackAppDetailActivity.this).removeApprovedFile(filePath);
                    }
                    Toast.makeText(getApplicationContext(), R.string.repack_approve_removed, Toast.LENGTH_SHORT)
                            .show();

                    finish();
                }
            }
        });

        // The uninstall button, whose label and visibility onCreate set.
        final View btnUninstall = findViewById(R.id.repack_action_uninstall);
        btnUninstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (entity.sourceType == RepackEntity.RepackSourceType.APP) {
                    // Hands the package to the system uninstall screen via a package: URI. This
                    // screen then finishes at once, without waiting for the outcome.
                    Uri dataUri = Uri.parse("package:" + packageName);
                    Intent intent = new Intent(Intent.ACTION_DELETE, dataUri);
                    startActivity(intent);
                } else if (entity.sourceType == RepackEntity.RepackSourceType.PACKAGE) {
                    // Package files are deleted directly. The result is only logged, and the
                    // screen closes whether or not the delete succeeded; other source types just
                    // close.
                    File riskFile = new File(filePath);
                    if (riskFile.exists()) {
                        boolean fileDelRet = riskFile.delete();
                        Log.d(LOG_TAG, "Privacy risk file delete return:" + fileDelRet);
                    }
                }
                finish();
            }
        });
    }

    /**
     * Opens the help screen, passing an anchor extra that names the privacy scanner results
     * section.
     */
    private void openHelp() {
        Intent i = new Intent(this, HelpActivity.class);
        Log.v(LOG_TAG, "privacy scanner");
        i.putExtra("anchor", "#Privacy Scanner Results");
        startActivity(i);
    }
}

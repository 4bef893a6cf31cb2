/*
 * Shows the individual device or network risks for one category, chosen by the "Security Type"
 * extra, and reads each risk flag from the shared preferences named by
 * BaseSecurityCheck.resultPrefsName. loadRisks rebuilds the items list, which RiskAdapter holds by
 * reference, and then notifies the adapter. It runs once in onCreate and again on every onResume,
 * after SecurityUtil has stored the current development, adb and root states. Tapping a row opens
 * the matching system settings screen, except for the root row. When no risk is left, the activity
 * closes itself.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.security.BaseSecurityCheck;
import com.pelsavio.tmmssuite.security.SecurityInfo;
import com.pelsavio.tmmssuite.security.SecurityUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.ArrayList;
import java.util.List;

public class SecurityRiskActivity extends SherlockFragmentActivity {
    private final static String LOG_TAG = LogTagUtil.getLogTag(SecurityRiskActivity.class);

    private Context context;
    private String securityType;
    private ListView listView;
    private List<RiskItem> items;
    private RiskAdapter adapter;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_risk);

        getSupportActionBar().setCustomView(R.layout.main_actionbar_title);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extra must be present, because a missing extra gives null and the equals call
        // throws. Only "Usb Debug" and "Network Protection", the two values
        // SecurityScanResultActivity sends, set a title; any other value keeps the default title.
        securityType = getIntent().getStringExtra("Security Type");
        if(securityType.equals("Usb Debug")) {
            getSupportActionBar().setTitle(R.string.device_vulnerability);
        } else if(securityType.equals("Network Protection")){
            getSupportActionBar().setTitle(R.string.network_protection);
        }

        context = this;
        // The preferences must be opened before loadRisks, because every status getter reads from
        // them.
        prefs = getSharedPreferences(BaseSecurityCheck.resultPrefsName,
                Context.MODE_PRIVATE);
        listView = (ListView) findViewById(R.id.security_content);
        // The adapter receives this same list instance, so when loadRisks clears and refills items
        // the adapter shows the new rows without being replaced.
        items = new ArrayList<RiskItem>();
        adapter = new RiskAdapter(items, context);
        listView.setAdapter(adapter);

        // This first load is repeated in onResume, which always follows onCreate.
        loadRisks(securityType);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes items directly because the list has no header views.
                String type = items.get(position).type;

                // The root row has no settings screen to open, so tapping it does nothing.
                if(!type.equals("root_type")) {
                    Intent intent = new Intent();
                    // USB and developer-mode rows open developer options, while MITM and rogue
                    // access rows open Wi-Fi settings. Every other type falls through to security
                    // settings, which covers "malicious_certificate".
                    if(type.equals("develop_mode_type") || type.equals("usb_type")) {
                        intent.setAction(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                    } else if(type.equals("mitm_type") || type.equals("rogue_access")) {
                        intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                    } else {
                        intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
                    }

                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // The stored device states are refreshed before loadRisks reads them. A change the user
        // just made in system settings, such as turning off USB debugging, then removes its row
        // when this screen resumes.
        SecurityUtil.saveDevelopmentState(context);
        SecurityUtil.saveAdbState(context);
        SecurityUtil.checkRootAsync(context);
        loadRisks(securityType);
        super.onResume();
    }

    /**
     * A RiskItem is one row. Its type is the key that the click handler and the adapter compare to
     * pick per-row behaviour. Its status is only ever 1, because loadRisks skips every -1 result.
     */
    private class RiskItem{
        public String type;
        public String title;
        public String description;
        public String advice;
        public int status;

        public RiskItem(String type, String title, String description, String advice, int status) {
            this.type = type;
            this.title = title;
            this.description = description;
            this.advice = advice;
            this.status = status;
        }
    }

    /**
     * For "Usb Debug" the list can hold up to three rows (USB, developer mode, root); for "Network
     * Protection" it can hold up to three (MITM, certificate, rogue access). Any other type leaves
     * the list empty, which finishes the activity.
     */
    private void loadRisks(String type) {
        items.clear();

        if(type.equals("Usb Debug")) {
            int usb_debug_status = getUsbDebugStatus();
            int develop_mode_status = getDevelopModeStatus();
            int root_status = getRootStatus();

            if(usb_debug_status != -1) items.add(new RiskItem("usb_type",
                    getString(R.string.usb_debug), getString(R.string.usb_debug_desc),
                    getString(R.string.usb_debug_advice), usb_debug_status));

            if(develop_mode_status != -1) items.add(new RiskItem("develop_mode_type",
                    getString(R.string.develop_mode), getString(R.string.develop_mode_desc),
                    getString(R.string.develop_mode_advice), develop_mode_status));

            if(root_status != -1) items.add(new RiskItem("root_type",
                    getString(R.string.rooted), getString(R.string.rooted_desc),
                    getString(R.string.rooted_advice), root_status));
        } else if(type.equals("Network Protection")) {
            int mitm_status = getMitmStatus();
            int malicious_cert_status = getMaliciousCertStatus();
            int rogue_access_status = getRogueAccessStatus();
            
            String tmpAdvice;
            String tmpDesc;
            // The MITM texts depend on the "mitm_wifi" preference. A non-empty stored value
            // selects the Wi-Fi description and advice; a missing or empty value selects the
            // cellular ones.
            if (!TextUtils.isEmpty(prefs.getString("mitm_wifi", ""))) {
                tmpAdvice = getString(R.string.mitm_advice_wifi);
                tmpDesc = getString(R.string.mitm_desc_wifi);
            }else{
                tmpAdvice = getString(R.string.mitm_advice_cellular);
                tmpDesc = getString(R.string.mitm_desc_cellular);
            }

            if(mitm_status != -1) items.add(new RiskItem("mitm_type",
                    getString(R.string.mitm_attack), tmpDesc,
                    tmpAdvice, mitm_status));

            if(malicious_cert_status != -1) items.add(new RiskItem("malicious_certificate",
                    getString(R.string.malicious_certificate), getString(R.string.malicious_certificate_desc),
                    getString(R.string.malicious_certificate_advice), malicious_cert_status));

            if(rogue_access_status != -1) items.add(new RiskItem("rogue_access",
                    getString(R.string.rogue_access), getString(R.string.rogue_access_desc),
                    getString(R.string.rogue_access_advice), rogue_access_status));
        }
        // The adapter is notified before the possible finish, so a list that refills on resume
        // redraws at once.
        adapter.notifyDataSetChanged();

        // For example, once the user has disabled both USB debugging and developer mode on a
        // device that is not rooted, every getter returns -1 and this screen closes back to the
        // caller.
        if(items.size() == 0){
            finish();
        }
    }

    /**
     * The ViewHolder caches the child view lookups and is stored as the tag of each recycled row
     * view.
     */
    private class ViewHolder {
        TextView titleView;
        TextView descView;
        TextView adviceView;
        ImageView statusIcon;
        LinearLayout wifiNameLayout;
        TextView wifiNameText;
        LinearLayout certificateNameLayout;
        TextView certificateNameText;
    }

    /**
     * RiskAdapter renders the shared items list. getCount follows the list size, and positions
     * double as item ids.
     */
    private class RiskAdapter extends BaseAdapter {
        private List<RiskItem> items;
        private LayoutInflater inflater;
        private Context context;

        public RiskAdapter(List<RiskItem> items, Context context) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            RiskItem item = items.get(i);
            ViewHolder viewHolder;

            // A new row view is inflated only when no recycled view is offered; otherwise its
            // cached holder is reused.
            if (view == null) {
                view = inflater.inflate(R.layout.activity_security_risk_item, null);
                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) view
                        .findViewById(R.id.title);
                viewHolder.descView = (TextView) view
                        .findViewById(R.id.desc);
                viewHolder.adviceView = (TextView) view
                        .findViewById(R.id.advice);
                viewHolder.statusIcon = (ImageView) view
                        .findViewById(R.id.status);

                viewHolder.wifiNameLayout = (LinearLayout) view.findViewById(R.id.wifiNameView);
                viewHolder.wifiNameText = (TextView) view.findViewById(R.id.wifi_name);

                viewHolder.certificateNameLayout = (LinearLayout) view.findViewById(R.id.certificateNameView);
                viewHolder.certificateNameText = (TextView) view.findViewById(R.id.certificateName);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.titleView.setText(item.title);
            viewHolder.descView.setText(item.description);
            viewHolder.adviceView.setText(item.advice);

            // Only rogue access rows fill and show the Wi-Fi name block, using the network name
            // from SecurityUtil.
            if(item.type.equals("rogue_access")){
                viewHolder.wifiNameText.setText(SecurityUtil.getRogueAccessWifi(context));
                viewHolder.wifiNameLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.wifiNameLayout.setVisibility(View.GONE);
            }

            // Only certificate rows fill and show the issuer block, using the value from
            // SecurityUtil.getIssuer.
            if(item.type.equals("malicious_certificate")){
                viewHolder.certificateNameText.setText(SecurityUtil.getIssuer(context));
                viewHolder.certificateNameLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.certificateNameLayout.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Each getter turns its stored preference into 1 (show the row) or -1 (skip it). A missing key
     * reads as SecurityInfo.UNKNOWN_STATUS, and only SecurityInfo.STATE_ON counts as a risk here.
     */
    private int getUsbDebugStatus() {
        int status = prefs.getInt("usb_debug", SecurityInfo.UNKNOWN_STATUS);
        Log.d(LOG_TAG, "usb debug status is " + status);
        return status == SecurityInfo.STATE_ON ? 1 : -1;
    }

    private int getDevelopModeStatus() {
        int status = prefs.getInt("develop_mode", SecurityInfo.UNKNOWN_STATUS);
        Log.d(LOG_TAG, "develop mode status is " + status);
        return status == SecurityInfo.STATE_ON ? 1 : -1;
    }

    /**
     * Unlike the two switch checks, the root check compares against SecurityInfo.ROOTED.
     */
    private int getRootStatus() {
        int status = prefs.getInt("rooted", SecurityInfo.UNKNOWN_STATUS);
        Log.d(LOG_TAG, "root status is " + status);
        return status == SecurityInfo.ROOTED ? 1 : -1;
    }

    /**
     * The network getters treat any positive stored value as a risk: for example, 2 gives 1, while
     * 0 or a negative value gives -1.
     */
    private int getMitmStatus() {
        int status = prefs.getInt("mitm", SecurityInfo.UNKNOWN_STATUS);
        Log.d(LOG_TAG, "mitm status is " + status);
        return status > 0 ? 1 : -1;
    }

    private int getMaliciousCertStatus() {
        int status = prefs.getInt("malicious_cert", SecurityInfo.UNKNOWN_STATUS);
        Log.d(LOG_TAG, "malicious certificate status is " + status);
        return status > 0 ? 1 : -1;
    }

    private int getRogueAccessStatus() {
        int status = prefs.getInt("rogue_access", SecurityInfo.UNKNOWN_STATUS);
        Log.d(LOG_TAG, "rogue access status is " + status);
        return status > 0 ? 1 : -1;
    }

    /**
     * Home closes the screen, and every item reports itself handled by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}

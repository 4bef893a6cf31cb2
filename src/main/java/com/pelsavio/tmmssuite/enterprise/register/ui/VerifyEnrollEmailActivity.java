/*
 * Drives the enrollment step that turns a typed email address into a management server and an
 * enrollment screen. A click on Next validates the text. Bad input gets a warning dialog whose
 * Continue button opens manual enrollment. Good input starts DnsLookupTask under a cancelable
 * progress dialog. The task looks for a TXT record on the email's domain and falls back to
 * Register.queryLcsServerInfo, then onLookupResult picks the EK, AD or manual enrollment activity.
 * ServerInfo carries the host, port, device name, status code and enroll method from the worker
 * thread back to the UI thread.
 */
package com.pelsavio.tmmssuite.enterprise.register.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.register.GetCertVerifyLevelThread;
import com.pelsavio.tmmssuite.enterprise.register.Register;
import com.pelsavio.tmmssuite.enterprise.register.RegisterForm;
import com.pelsavio.tmmssuite.enterprise.ui.CollectLogActivity;
import com.pelsavio.tmmssuite.enterprise.ui.ProxySettingFragment;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsAboutActivity;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.Uninstall;
import com.pelsavio.tmmssuite.enterprise.util.TextUtils2;
import com.pelsavio.tmmssuite.enterprise.util.Utils;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

/**
 * Screen where the user enters an enrollment email; all navigation away from it goes through
 * startManualEnroll or onLookupResult.
 */
public class VerifyEnrollEmailActivity extends SherlockFragmentActivity {

    private static String LOG_TAG = LogTagUtil.getLogTag(VerifyEnrollEmailActivity.class);

    private EditText emailInput;
    private Button nextButton;

    /**
     * Created once on first use and reused for every later lookup, so its message is the one set
     * on the first call to showProgress.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the most recent lookup; the progress dialog's cancel listener reads this field when it
     * fires, so it always cancels the latest task.
     */
    private DnsLookupTask lookupTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // Shows the up affordance; a tap arrives as android.R.id.home, which simply finishes this
        // activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.icon_logo_mobilesecurity);
        actionBar.setTitle(R.string.enrollment);

        setContentView(R.layout.activity_verify_enroll_email);
        initViews();

        Utils.fixTileMode(findViewById(R.id.rootLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.itemProxy:
            try {
                // A failure to show the proxy dialog, for example after state has been saved, is
                // only printed and the activity keeps running.
                ProxySettingFragment psDialog = new ProxySettingFragment();
                psDialog.show(getSupportFragmentManager(), "dialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case R.id.itemAbout:
            Intent i = new Intent();
            i.setClass(this, TmmsAboutActivity.class);
            startActivity(i);
            break;
        case R.id.itemCollectLog:
            startActivity(new Intent(this, CollectLogActivity.class));
            break;
        case R.id.uninstall:
            startActivity(new Intent(this, Uninstall.class));
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.tmms_initial_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The collect-log entry from the shared menu is hidden on every menu preparation, before
        // the superclass runs.
        menu.findItem(R.id.itemCollectLog).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    private void initViews() {

        nextButton = (Button) findViewById(R.id.btnNext);
        // The listener reads emailInput when a click happens, not when it is registered, so
        // assigning emailInput after this call still works.
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String userInput = emailInput.getText().toString().trim();
                Bundle emailDialogArgs;

                // Blank input is checked before format so that each case gets its own message; in
                // both cases the trimmed text goes into the dialog arguments, and the dialog's
                // Continue button passes it on to manual enrollment.
                if (TextUtils2.isBlank(userInput)) {
                    emailDialogArgs = new Bundle();
                    emailDialogArgs.putInt("title", R.string.warning);
                    emailDialogArgs.putInt("message", R.string.email_blank);
                    emailDialogArgs.putString("email", userInput);

                    showVerifyDialog(emailDialogArgs);

                } else if (!TextUtils2.isValidEmail(userInput)) {
                    emailDialogArgs = new Bundle();
                    emailDialogArgs.putInt("title", R.string.warning);
                    emailDialogArgs.putInt("message", R.string.email_invalid);
                    emailDialogArgs.putString("email", userInput);
                    showVerifyDialog(emailDialogArgs);

                } else {
                    startLookup(userInput);
                }
            }
        });

        emailInput = (EditText) findViewById(R.id.emailAddress);
    }

    /**
     * Shows the wait dialog first so that the user can cancel while the network lookup runs.
     */
    private void startLookup(String emailAddress) {
        showProgress(R.string.wait);

        // start the lookup async task
        lookupTask = new DnsLookupTask(emailAddress);
        lookupTask.execute(emailAddress);
    }

    /**
     * Any exception from creating or showing the fragment is printed and swallowed, so a failed
     * show leaves the user on this screen.
     */
    private void showVerifyDialog(Bundle args) {
        EmailVerifyDialogFragment dialog = null;
        try {
            dialog = EmailVerifyDialogFragment.newInstance(args);
            dialog.show(getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgress(int resId) {
        // The cancel listener is attached only once, at creation, and later lookups reuse it
        // through the lookupTask field.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(resId));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    lookupTask.cancel(true);
                }
            });
        }

        progressDialog.show();
    }

    private void hideProgress() {
        // Does nothing when no progress dialog has been shown yet.
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
    }

    /**
     * Warning dialog whose title, message and email come only from the arguments bundle, so the
     * framework can recreate it from those arguments alone.
     */
    public static class EmailVerifyDialogFragment extends SherlockDialogFragment {

        private int titleResId;
        private int messageResId;
        private String email;

        public static EmailVerifyDialogFragment newInstance(Bundle args) {
            EmailVerifyDialogFragment instance = new EmailVerifyDialogFragment();
            instance.setArguments(args);
            return instance;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Arguments are read here rather than in newInstance, so the values come back after
            // the fragment is recreated.
            titleResId = getArguments().getInt("title");
            messageResId = getArguments().getInt("message");
            email = getArguments().getString("email");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(titleResId).setMessage(messageResId)
                    .setCancelable(false)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    }).setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((VerifyEnrollEmailActivity) getActivity()).startManualEnroll(email);
                        }
                    }).create();
        }
    }

    /**
     * The argument is sent as the deviceName extra of ManualEnrolActivity; the dialog passes the
     * typed text and the lookup path passes the part before the @.
     */
    private void startManualEnroll(String email) {
        Intent i = new Intent();
        i.setClass(this, ManualEnrolActivity.class);

        // When the name is empty, the fixed label "Android Device" is sent instead.
        if (!TextUtils2.isEmpty(email)) {
            i.putExtra("deviceName", email);
        }
        else {
            i.putExtra("deviceName", "Android Device");
        }

        startActivity(i);
    }

    /**
     * Runs the server discovery off the UI thread and returns a ServerInfo that is handled on the
     * UI thread only if the task was not cancelled.
     */
    private class DnsLookupTask extends AsyncTask<String, Void, ServerInfo> {

        private String email = null;

        public DnsLookupTask(String email) {
            super();
            this.email = email;
        }

        @Override
        protected ServerInfo doInBackground(String... params) {
            // Runs on the worker thread, so the DNS and CCS network calls made in lookupServer
            // never block the UI.
            return lookupServer(params);
        }

        @Override
        protected void onPostExecute(ServerInfo result) {
            // Runs on the UI thread, which is why deliverResult may touch the progress dialog and
            // start activities.
            deliverResult(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            onProgress(values);
        }

        protected void onProgress(Void... values) {
            // do nothing
        }

        /**
         * Returns a ServerInfo with result 2000 when a matching TXT record gave the host and port,
         * 1001 when no records came back, 1002 when no record matched, or 0 when DNS was not
         * reached; CCS fills in host and port without changing result.
         */
        protected ServerInfo lookupServer(String... params) {
            ServerInfo serverInfo = new ServerInfo();
            // The device name is set before validation, so even an invalid address returns a
            // usable name.
            serverInfo.deviceName = deviceNameFromEmail(email);
            if (TextUtils2.isValidEmail(email)) {
                // Splits at the single @; "user@corp" gives user "user" and domain "corp", while
                // an address with two @ signs does not match and leaves the domain null.
                String emailRegex = "^([^@]+)@([^@]+)$";
                String userName = null;
                String mdmServer = null;
                try {

                    // Extract user and domain from email address
                    Pattern emailPattern = Pattern.compile(emailRegex);
                    Matcher emailMatcher = emailPattern.matcher(params[0]);
                    if (emailMatcher.find()) {
                        userName = emailMatcher.group(1);
                        mdmServer = emailMatcher.group(2);
                    }
                    Log.d(LOG_TAG, String.format("user: %s, domain: %s", userName, mdmServer));

                    if (mdmServer != null) {
                        String mdmServerRegex = "^\"TM_MDM_SERVER=\\{(http|https)://(.+):([^/]+).*\\}\"";

                        // Query TXT resource record about mdm server
                        ResolverConfig.refresh();
                        Log.d(LOG_TAG, "dns servers : " + ResolverConfig.getCurrentConfig().servers());
                        Lookup lookup = new Lookup(mdmServer, Type.TXT);
                        try {
                            // If no resolver can be built, the exception is only logged and the
                            // lookup keeps its default resolver.
                            lookup.setResolver(new SimpleResolver());
                        } catch (UnknownHostException e) {
                            Log.e(LOG_TAG, "host unknown");
                            e.printStackTrace();
                        }
                        // A null cache keeps the answer out of the shared default cache, so every
                        // attempt asks the server again.
                        lookup.setCache(null);
                        // Returns null when the lookup fails, which falls into the 1001 branch
                        // below.
                        Record[] records = lookup.run();
                        if (records != null && records.length > 0) {
                            for (Record record : records) {
                                // The query asked only for Type.TXT, so each record is cast as a
                                // TXTRecord; the rdata text keeps its surrounding quotes, which
                                // the regex expects.
                                String mdmServerRecord = ((TXTRecord) record).rdataToString();
                                Log.d(LOG_TAG, "dns record : " + mdmServerRecord);
                                if (mdmServerRecord != null) {

                                    // Extract mdm server from resource record
                                    Pattern mdmServerPattern = Pattern.compile(mdmServerRegex);
                                    Matcher mdmServerMatcher = mdmServerPattern.matcher(mdmServerRecord.trim());
                                    if (mdmServerMatcher.find()) {
                                        serverInfo.host = mdmServerMatcher.group(2);
                                        serverInfo.port = mdmServerMatcher.group(3);
                                        serverInfo.userName = userName;
                                        serverInfo.result = 2000; // 2000:Get Server infomation from DNS server success
                                        // The first matching record wins and later records are not
                                        // examined; the 1002 set by a non-matching record is
                                        // overwritten here.
                                        break;
                                    } else {
                                        // resolve mdm server failed
                                        serverInfo.result = 1002;
                                    }
                                }
                            }
                        } else {
                            // No TXT record returned by the DNS server
                            serverInfo.result = 1001;
                        }
                    }

                } catch (Exception e) {
                    // Any exception from parsing or DNS is printed and leaves result as it was, so
                    // the CCS fallback below still runs.
                    e.printStackTrace();
                }

                Log.d(LOG_TAG, String.format("Server info from DNS: host=%s,port=%s,user=%s,result=%d", serverInfo.host,
                        serverInfo.port, serverInfo.userName, serverInfo.result));

                // Check if we have to query CCS
                if (serverInfo.result != 2000 // Get Server infomation from DNS server return failed
                                || TextUtils2.isEmpty(serverInfo.host) // Get host from DNS server return failed
                                || TextUtils2.isEmpty(serverInfo.port) // Get port from DNS server return failed
                ) {

                    // The fallback uses the full address, not the domain; it does not touch
                    // serverInfo.userName, so that stays the DNS user name or null.
                    JSONObject jsonObject = Register.queryLcsServerInfo(getApplicationContext(), email);
                    if (jsonObject != null) {
                        try {
                            serverInfo.host = jsonObject.getString("host");
                            serverInfo.port = jsonObject.getString("http_port");
                            if (TextUtils2.isInvalidPort(serverInfo.port)) {
                                serverInfo.port = jsonObject.getString("https_port");
                            }
                            // getEnrollMethod receives "host:port", for example "h:8443";
                            // enrollMethod keeps -1 when the JSON lacked a key and threw first.
                            String server = serverInfo.host + ":" + serverInfo.port;
                            new GetCertVerifyLevelThread(VerifyEnrollEmailActivity.this, server, null).run();
                            serverInfo.enrollMethod = Register.getEnrollMethod(VerifyEnrollEmailActivity.this, server);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // DNS supplied both parts, so the enroll method is asked of the same
                    // "host:port" string.
                    String server = serverInfo.host + ":" + serverInfo.port;
                    // the certificate policy check, run on this worker as the local tab runs it before asking the
                    // enroll method, stores the schema that registering needs
                    new GetCertVerifyLevelThread(VerifyEnrollEmailActivity.this, server, null).run();
                    serverInfo.enrollMethod = Register.getEnrollMethod(VerifyEnrollEmailActivity.this, server);
                }
            } else {
                Log.d(LOG_TAG, "Email is invalid,client will not check it from DNS or CCS.");
            }

            return serverInfo;
        }

        /**
         * Skips everything after a cancel; cancelling from the progress dialog has already closed
         * that dialog, so nothing more needs hiding.
         */
        protected void deliverResult(ServerInfo result) {
            if (!isCancelled()) {
                hideProgress();
                onLookupResult(result);
            }
        }

    }

    /**
     * Moves on to EK or AD enrollment only when host, port and a known enroll method are all
     * present; every other outcome goes to manual enrollment.
     */
    private void onLookupResult(ServerInfo serverInfo) {
        if (serverInfo != null && !TextUtils2.isEmpty(serverInfo.host)
                && !TextUtils2.isEmpty(serverInfo.port) && serverInfo.enrollMethod != -1) {
            String mdmServer = serverInfo.host + ":" + serverInfo.port;
            // The email field here is the user name taken from the DNS match, and the server field
            // is the combined "host:port"; the other four fields are empty.
            RegisterForm registerForm = new RegisterForm(serverInfo.userName, serverInfo.host, serverInfo.port, mdmServer,
                    "", "", "", "");

            switch (serverInfo.enrollMethod) {
            // The RegisterForm is passed as an extra, so the target activity gets the host and
            // port already filled in.
            case 0: // enroll_by_ektoken
                Intent ekIntent = new Intent();
                ekIntent.setClass(this, EnrollByEkActivity.class);
                ekIntent.putExtra("registerForm", registerForm);
                startActivity(ekIntent);
                break;
            case 1: // enroll_by_ad
                Intent adIntent = new Intent();
                adIntent.setClass(this, EnrollByAdActivity.class);
                adIntent.putExtra("registerForm", registerForm);
                startActivity(adIntent);
                break;
            default:
                Log.d(LOG_TAG, "Get server infomation from dns server success but failed to get enroll method.");
                // An enroll method other than 0 or 1 still leads to manual enrollment, with the
                // name taken from the email.
                startManualEnroll(serverInfo.deviceName);
                break;
            }
        } else {
            Log.d(LOG_TAG, "Failed to get server infomation from dns server.");
            startManualEnroll(serverInfo != null ? serverInfo.deviceName : "");
        }
    }

    /**
     * Returns the text before the first @, so "user@corp" gives "user"; a null address gives
     * "Android Device".
     */
    private String deviceNameFromEmail(String email) {
        String name = "Android Device";
        if (email != null) {
            String[] parts = email.split("@");
            if (parts != null) {
                name = parts[0];
            }
        }
        return name;
    }

    /**
     * Mutable result holder; result starts at 0 and enrollMethod at -1, which means no method is
     * known yet.
     */
    private class ServerInfo {
        String host = null;
        String port = null;
        String userName = null;
        String deviceName = null;
        int result;
        int enrollMethod = -1;
    };

}

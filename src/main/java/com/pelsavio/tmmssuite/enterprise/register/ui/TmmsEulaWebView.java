/*
 * Reads the registration form passed in the launching intent, builds HTTPS and HTTP addresses for
 * the server's agreement page, and then either goes straight to RegisteringActivity or, for an
 * SMS-triggered registration, first asks the user to confirm the server in a dialog that cannot be
 * cancelled. The class also holds a fetch path for the agreement text. EulaLoadTask checks
 * connectivity, races the two addresses through fetchEulaStream, cuts the text out of the returned
 * HTML and stores it in eulaText. onFetchResult then either shows that text or opens dialog 100 or
 * 101, whose OK button restarts the task behind a progress dialog. Back presses, the Cancel
 * buttons of dialogs 100 and 101, and cancelling the progress dialog all set result code 1 before
 * finishing.
 */
package com.pelsavio.tmmssuite.enterprise.register.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.register.HttpReqSender;
import com.pelsavio.tmmssuite.enterprise.register.Register;
import com.pelsavio.tmmssuite.enterprise.register.RegisterForm;
import com.pelsavio.tmmssuite.enterprise.util.ConnectivityChecker;
import com.pelsavio.tmmssuite.enterprise.util.TextUtils2;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TmmsEulaWebView extends SherlockActivity {
    private static final String LOG_TAG = LogTagUtil.getLogTag(TmmsEulaWebView.class);
    /**
     * Shared by all instances; onFetchResult posts its UI updates through it.
     */
    private static Handler handler = new Handler();
    private Button agreeButton;
    private Button cancelButton;
    private ProgressDialog progressDialog;
    private TextView eulaView; 
    /**
     * Starts empty and is overwritten by EulaLoadTask on its background thread. If it is still
     * empty when a load ends, the load is reported as code 2001.
     */
    private String eulaText = "";
    /**
     * Index 0 holds the HTTPS address and index 1 the HTTP address; both are filled in onCreate
     * from buildEulaUrl.
     */
    private String[] eulaUrls = new String[2];
    private String serverUrl = null;
    private RegisterForm registerForm;
    
    /**
     * The latest load task started from a retry button, kept so that back presses and cancelling
     * the progress dialog can cancel it.
     */
    private EulaLoadTask fetchTask = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eulawebview);
        
        agreeButton = (Button) findViewById(R.id.btn_agree_eula);
        cancelButton = (Button) findViewById(R.id.btn_cancel_eula);
        
        // get intent extra object
        Intent intent = getIntent();
        // The caller must pass a RegisterForm under this key, because serverUrl and both addresses
        // below are read from it at once without a null check.
        registerForm = (RegisterForm)intent.getSerializableExtra("registerForm");
        
        serverUrl = registerForm.getServerUrl();
        
        // Both addresses share the same path and optional EK parameter and differ only in scheme:
        // the scheme, then the server URL, then /officescan/pls_tmms_mobile/agreement.html.
        eulaUrls[0] = "https://" + buildEulaUrl();
        eulaUrls[1] = "http://" + buildEulaUrl();
        
        // Defaults to false when the extra is absent, so ordinary launches skip the warning and go
        // straight to registering.
        boolean isSMSRegister = intent.getBooleanExtra("RegisterFromSmsSender", false);
        
        if (isSMSRegister) {
            Log.d(LOG_TAG, "sms message register");
            
            // remove agree button & cancel button
            agreeButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            
            // create an alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so the user has to choose OK (continue registering) or Cancel (close
            // this screen) rather than dismissing it with back.
            builder.setCancelable(false);
            builder.setTitle(R.string.sms_register_warning_title);
            // The warning text's format placeholder is filled with the server URL taken from the
            // form.
            builder.setMessage(String.format(getString(R.string.sms_register_warning_body), serverUrl));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(LOG_TAG, "sms message register, user click ok");
                    startRegistering();                    
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(LOG_TAG, "sms message register, user click cancel");
                    // Finishes without setting a result, unlike the back-key and error-dialog
                    // paths.
                    TmmsEulaWebView.this.finish();
                }
            });
            builder.create().show();
            
        } else {
            startRegistering();
        }
    }
    
    /**
     * Passes the same RegisterForm on to RegisteringActivity and finishes, so pressing back later
     * does not return to this screen.
     */
    private void startRegistering() {
        Intent intent = new Intent();
        intent.putExtra("registerForm", registerForm);
        intent.setClass(TmmsEulaWebView.this, RegisteringActivity.class); 
        startActivity(intent);
        TmmsEulaWebView.this.finish();  
    }
    
    /**
     * encodedPath inserts the server URL as it is, host and any port included, while
     * appendQueryParameter encodes the enroll key. With no enroll key the result is only the
     * server URL plus the fixed path; with key abc it ends in ?EK=abc. No scheme is set here, so
     * callers prepend one.
     */
    private String buildEulaUrl() {
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(registerForm.getServerUrl() + "/officescan/pls_tmms_mobile/agreement.html");
        
        if (!TextUtils2.isEmpty(registerForm.getEnrollKey())) {
            builder.appendQueryParameter("EK", registerForm.getEnrollKey());
        }
        
        return builder.build().toString();
    }
    
    /* (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch(item.getItemId()) {
        // Only the action-bar home item is handled; it finishes without setting a result and still
        // passes the item to the superclass.
        case android.R.id.home: // clicked logo or home button
            finish();
            break;
        default:
            break;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Returns the content stream of whichever request first completes without throwing. It returns
     * null if neither does within 20 seconds, if the wait is interrupted, or if the winning
     * result's state is not 2.
     */
    private InputStream fetchEulaStream() {
        ExecutorService pool = Executors.newCachedThreadPool();
        
        Register.RegisterTask httpsRegTask = new Register.RegisterTask(eulaUrls[0], "https://", getApplicationContext());
        Log.d(LOG_TAG, "https eula address is : " + eulaUrls[0]);
        
        Register.RegisterTask httpRegTask = new Register.RegisterTask(eulaUrls[1], "http://", getApplicationContext());
        Log.d(LOG_TAG, "http eula address is : " + eulaUrls[1]);
        
        // Stays 0 on every exception, which falls into the default branch below and leaves the
        // returned stream null.
        int state = 0;
        HttpReqSender actualResult = null;
        InputStream is = null;
        
        // try to connect http and https
        try {                     
            List<Register.RegisterTask> tasks = new ArrayList<Register.RegisterTask>();
            tasks.add(httpRegTask);
            tasks.add(httpsRegTask);

            // here actualResult is one of tasks that having first completed without any exception, 
            // and results of rest  tasks are discarded
            actualResult = (HttpReqSender)pool.invokeAny(tasks, 20, TimeUnit.SECONDS);
            
            if (actualResult != null) {
                state = actualResult.getState();
            } 
        } catch (InterruptedException e) {                    
            e.printStackTrace();
        } catch (TimeoutException e) {                    
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } finally {
            // Stops the pool from accepting new work; invokeAny has already cancelled any task
            // that was still running.
            pool.shutdown();
        }
        
        // According to the state to do this
        switch(state) {
        case 2: // request succeeded
            is = actualResult.getContent();
            break;
        default:
            break;
        }                
        return is;
    }
    
    /**
     * These are managed dialogs: showDialog calls this method only the first time each id is used
     * and reuses the dialog afterwards. As a result, the server URL in dialog 101's message is
     * fixed when that dialog is first built.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
        
            // Shown for code 2005. Cancel sets result code 1 and finishes. OK starts a fresh
            // EulaLoadTask, because an AsyncTask instance can execute only once, and covers it
            // with a new progress dialog.
            case 100: // no network
                dialog = new AlertDialog.Builder(this)
                                 .setTitle(R.string.network_error_title)
                                 .setMessage(getResources().getString(R.string.no_network))
                                 .setCancelable(false)
                                 .setOnKeyListener(new BackKeyListener())
                                 .setNegativeButton(R.string.cancel, 
                                         new DialogInterface.OnClickListener() {
                                        
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {                                                
                                                Intent intent = new Intent();
                                                TmmsEulaWebView.this.setResult(1, intent);
                                                dialog.cancel();
                                                TmmsEulaWebView.this.finish();
                                            }
                                })
                                .setPositiveButton(R.string.ok, 
                                        new DialogInterface.OnClickListener() {
                                            
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                fetchTask = new EulaLoadTask();
                                                fetchTask.execute();    
                                                showProgressDialog();
                                            }
                                })                             
                                .create();
                break;
                
            // Shown for code 2001 with the same buttons and retry behaviour as dialog 100; only
            // the message differs, and it names the server URL.
            case 101: // server unreachable
                dialog = new AlertDialog.Builder(this)
                                 .setTitle(R.string.network_error_title)
                                 .setMessage(String.format(getString(R.string.server_unreachable), registerForm.getServerUrl()))
                                 .setCancelable(false)
                                 .setOnKeyListener(new BackKeyListener())
                                 .setNegativeButton(R.string.cancel, 
                                         new DialogInterface.OnClickListener() {                                        
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent();
                                                TmmsEulaWebView.this.setResult(1, intent);
                                                dialog.cancel();
                                                TmmsEulaWebView.this.finish();
                                            }
                                })
                                .setPositiveButton(R.string.ok, 
                                        new DialogInterface.OnClickListener() {                                            
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                fetchTask = new EulaLoadTask();
                                                fetchTask.execute();    
                                                showProgressDialog();
                                            }
                                })                             
                                .create();
                break;
                
            default:
                break;
        }
        
        return dialog;
    } 
    
    /**
     * Attached to both error dialogs because they cannot be cancelled. A back press with repeat
     * count 0 cancels any running load, sets result code 1 and finishes. Returning false leaves
     * the key event to the dialog's normal handling.
     */
    public class BackKeyListener implements DialogInterface.OnKeyListener {
        
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {                
                cancelFetchTask();
               
                Intent intent = new Intent();
                TmmsEulaWebView.this.setResult(1, intent);
                TmmsEulaWebView.this.finish();
            }  
            
            return false;
        }       
    }
    
    /**
     * cancel(true) also interrupts the background thread. fetchTask keeps its reference
     * afterwards, and any exception is only printed.
     */
    private void cancelFetchTask() {
        try {                    
            if (fetchTask != null) {
                fetchTask.cancel(true);
            }                                    
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds a new dialog on each call. Because it is cancelable, back dismisses it, and the
     * cancel listener then cancels the load and ends the screen with result code 1.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(TmmsEulaWebView.this);
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {            
            @Override 
            public void onCancel(DialogInterface dialog) { 
                cancelFetchTask();
                
                Intent intent = new Intent();
                TmmsEulaWebView.this.setResult(1, intent);
                TmmsEulaWebView.this.finish();
            } 
        }); 
        
        // Any exception from show() is printed and ignored, so the load keeps running even if no
        // dialog appears.
        try {
            progressDialog.show();    
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }
    
    private void dismissProgressDialog() {
        // Does nothing unless the dialog is currently showing, so calling it when no dialog was
        // opened has no effect.
        if((progressDialog != null)&&(progressDialog.isShowing())) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }                                    
        }
    }
        
    /* to handle back key event */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = true;
        
        // Consumes the first back press, sets result code 1 and finishes; repeated back events and
        // all other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent = new Intent();
            setResult(1, intent);            
            finish();
        } else {
            bRet = super.onKeyDown(keyCode, event);
        }
        
        return bRet;
    }
    
    private void onFetchResult(final int errorno) {
        // Posts to the static handler, so the dialog and text updates run as a separate message
        // after onPostExecute returns. The progress dialog is dismissed in every case. Code 2001
        // opens dialog 101, 2005 opens dialog 100, and 0 or any other code displays eulaText
        // parsed as HTML.
        handler.post( new Runnable(){   
            @Override
            public void run() {
                
                dismissProgressDialog();
                
                switch (errorno) {
                
                    case 2001: // server cannot be accessed
                        showDialog(101);
                        break;
                    
                    case 2005: // no network
                        showDialog(100);    
                        break;
                        
                    default:
                        eulaView.setText(Html.fromHtml(eulaText));
                        break;
                }
            }
        });        
    }
    
    /**
     * doInBackground returns 2005 when no network is available. It returns 2001 when the page
     * lacks the marker, or when eulaText is still empty at the end because of a null server URL,
     * no stream or a read error. Otherwise it returns 0.
     */
    private class EulaLoadTask extends AsyncTask<Void, Void, Integer> {
        
        protected Integer doInBackground(Void... none) {
            
            InputStream is = null;
            BufferedReader br = null;
            
            // check network status
            ConnectivityChecker conCheck = new ConnectivityChecker(TmmsEulaWebView.this);
            // Checked before any request so that having no network (2005) is reported separately
            // from an unreachable server (2001).
            if (!conCheck.isNetworkAvailable()) {
                return 2005;
            }
            
            if (serverUrl == null) {
                Log.e(LOG_TAG, "server url is null");
                is = null;
            } else {
                is = fetchEulaStream();
            }
            
            String[] tempArray;
            
            try {
                if (is != null) {
                    // Reads with the platform default charset. Each line gets its newline appended
                    // again because readLine strips it.
                    br = new BufferedReader(new InputStreamReader(is));
                    StringBuffer buf = new StringBuffer();
                    
                    while(br!=null) {
                        String str = br.readLine();
                        if (str == null) break;
                        
                        buf.append(str);
                        buf.append("\n");                        
                    }       
                
                    // remove HTML tags which are before and after the EULA content 
                    tempArray = buf.toString().split("eula_content");                                                                                                 
                    if (tempArray != null && tempArray.length >= 2) {
                        eulaText = tempArray[1];
                        if (eulaText != null) {
                            int startIndex = eulaText.indexOf(">");
                            int endIndex = eulaText.indexOf("</div");
                            
                            // If either bound is missing, eulaText keeps the whole piece after the
                            // marker unchanged.
                            if (startIndex != -1 && endIndex != -1) {
                                eulaText = eulaText.substring(startIndex +1, endIndex);
                            } else {
                                Log.e(LOG_TAG, "startindex or endindex error, Can not get eula text");
                            }
                            
                        } else {
                            Log.e(LOG_TAG, "Can not get eula text");
                        }
                    } else {
                        Log.e(LOG_TAG, "tempArray is null or lengtn < 2, Can not get eula text");
                        // A page without the marker counts as unreachable (2001), even though the
                        // server answered.
                        return 2001;
                    }
                } else {
                    Log.e(LOG_TAG, "Can not get eula text, InputStream is null");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Both closes share one try block, so an IOException from closing the stream skips
                // closing the reader.
                try {
                    if(is != null) {
                        is.close();
                    }                    
                    if(br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            // An IOException while reading also ends up here with whatever eulaText held, which is
            // empty unless an earlier load had already filled it.
            return TextUtils2.isEmpty(eulaText)?2001:0;
        }
        
        /**
         * Runs on the UI thread. It is not called for a cancelled task, so a cancelled load
         * reports nothing.
         */
        protected void onPostExecute(Integer result) {
            Log.d(LOG_TAG, "onPostExecute");
            onFetchResult(result);
        }
        
    }
    
}

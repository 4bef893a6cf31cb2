/*
 * Lets the user start a background system-log collection service, then stop it and pack the chosen
 * log categories into a zip on external storage or another writable mount point. The first button
 * press clears earlier log zips and starts SysLogCollectService. The second press resolves the
 * output directory and shows a save dialog; confirming it runs CompressTask off the UI thread.
 * CompressTask gathers logs, stops the service and writes the zip through LogRetriever using the
 * adapter's checked positions. It then posts message 111, so onLogSaved runs on the UI thread,
 * shows the path and finishes. The collecting flag and checkedItems array are static, so they
 * persist across activity instances in the same process.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.supporttool.logcollect.filter.LogShareHelper;
import com.pelsavio.tmmssuite.supporttool.logcollect.util.AppPackage;
import com.pelsavio.tmmssuite.supporttool.logcollect.util.LogRetriever;
import com.pelsavio.tmmssuite.supporttool.logcollect.util.VoldMountParser;
import com.pelsavio.tmmssuite.supporttool.logcollect.util.SysLogCollectService;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CollectLogActivity extends SherlockActivity {
	private static String LOG_TAG = LogTagUtil.getLogTag(CollectLogActivity.class);
	/**
	 * Static, so the button still shows the stop label when the activity is reopened while the
	 * service keeps running in the same process.
	 */
	private static boolean collecting = false;
	private ListView logListView;
	public static LogListAdapter logAdapter;
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
	private boolean shareAfterSave = false; 
	/**
	 * Set by retrieveLogsTo on the CompressTask worker thread and read afterwards by onLogSaved on
	 * the UI thread.
	 */
	File savedLogFile = null; 
	String logFileName = null;
	private String logDirectory = null;
	/**
	 * One entry per row of logItems, in the same order. LogListAdapter creates it all-true when it
	 * is null, and it is kept across instances.
	 */
	static boolean[] checkedItems = null;
	public static CollectLogActivity instance = null;
	List<String> logItems= new ArrayList<String>(); 
	Button collectButton;
	
    /**
     * Removes sys_log.txt from the app's private files directory so a new collection run does not
     * start with an older file present. Failures are only printed.
     */
    public void deleteOldSysLog(){
        String mfpath = this.getApplicationContext().getFilesDir().getAbsolutePath();
        File des = new File(mfpath + "/" + "sys_log.txt"); 
        try {
            if(des.isFile()&&des.exists())
            {
                des.delete();
                Log.e(LOG_TAG, "delete the old sys_log.txt");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    } 
	
    /**
     * Created during construction on the UI thread, so the 111 message from CompressTask is
     * handled there, where Toasts and finish are allowed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(LOG_TAG, "get message: " + msg.what);
            switch (msg.what) {
            case 111:
                onLogSaved();
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_log);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        getSupportActionBar().setTitle(R.string.collect_log);
    	
        // When neither external storage nor an alternative mount point is usable, only the
        // no-storage dialog (id 222) is shown. The button, list and app-info thread are then never
        // set up.
        logDirectory = resolveLogDirectory();
        if (logDirectory == null) {
        	showDialog(222);
        } else {
        	collectButton = ((Button) findViewById(R.id.btn_collect_log));
        	updateButtonText();
	        collectButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	updateButtonText();
	            	// A press while not collecting clears old zips and sys_log.txt, then starts
	            	// the service. A press while collecting ends collection and asks where to
	            	// save.
	            	if (!collecting) {
	                    Toast.makeText(CollectLogActivity.this,
	                    		R.string.start_collect_debug_log_prompt,
	                    		Toast.LENGTH_LONG).show();
	            		deleteOldLogFiles();
	            		deleteOldSysLog(); 
	            		startLogService();
	            		collecting = true;
	            	} else {
	            		collecting = false;
	            		shareAfterSave = false;
	            		// The directory is resolved again because storage may have changed while
	            		// the service was running.
	            		logDirectory = resolveLogDirectory();
	            		if (logDirectory == null) {
	    	            	showDialog(222);
	    	            	return;
	            		} else {
	            			showDialog(111);
	            		}
	            	}
	            	updateButtonText();
	            }
	        });
	        
	        logItems.add(getString(R.string.System_log));
	        logItems.add(getString(R.string.Running_applications_list));
	        logItems.add(getString(R.string.Running_services_list));
	        logItems.add(getString(R.string.installed_application_list));
	        logItems.add(getString(R.string.Virus_log));
	        logItems.add(getString(R.string.device_info));
	        
	        logListView = (ListView) findViewById(R.id.logList);
	        // Passing the static checkedItems keeps earlier selections. On the first creation it
	        // is null, and the adapter fills it with true.
	        logAdapter = new LogListAdapter(logItems,checkedItems,this);
	        logListView.setAdapter(logAdapter);
	        
	        // Fills AppPackage's installed-app, running-app and running-service lists in the
	        // background; nothing here waits for it.
	        new Thread(new AppInfoTask()).start();
        }
    }
    
    @Override
	protected void onResume()
	{
		super.onResume();
        // getCheckedPositions reads the static checkedItems, so this new adapter reports the same
        // selection the user made in the shown list.
        logAdapter = new LogListAdapter(logItems,checkedItems,this);
	}

	@Override
	public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();
        // Dismisses the progress dialog so it is not left attached to the closing window.
        dismissWaitDialog();
		instance = null;
	}
	
    /**
     * Zips only the categories whose rows are checked. For example, with rows 0 and 4 checked,
     * compressLogs receives {0, 4}. The method also stores the target in savedLogFile as a side
     * effect.
     */
    private File retrieveLogsTo(String filePath, String fileName) {
        LogRetriever retriever = new LogRetriever(getApplicationContext());
        savedLogFile = new File(filePath, fileName);
        retriever.compressLogs(logAdapter.getCheckedPositions(), savedLogFile);
        return savedLogFile;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	
    	Date currentTime = new Date();
        // The name uses the yyyyMMddHHmm pattern, so a dialog created at 9:07 gets a name ending
        // in 0907.zip. Managed dialogs are created once per id and then reused, so later saves in
        // the same activity keep this first name and message.
        logFileName = "sic_log_" + dateFormat.format(currentTime) + ".zip";
    	
	    getLayoutInflater();
	    switch(id){
	    case 111:
                dialog = new AlertDialog.Builder(this)
	        	.setTitle(R.string.log_save_alert_title)
	        	.setMessage(this.getResources().getString(R.string.log_save_alert_msg)+ " " + logDirectory + "/" + logFileName)
	        	.setCancelable(false)
	        	.setPositiveButton(R.string.save_ok, new DialogInterface.OnClickListener(){
	        		@Override
	        		public void onClick(DialogInterface dlg, int whichButton){
	        			dlg.dismiss();
	        			showWaitDialog();
	        			// Compression runs on a worker thread. The wait dialog stays up until
	        			// onDestroy dismisses it after onLogSaved calls finish.
	        			new Thread(new CompressTask()).start();
	        		}
	        	})
	        	.setNegativeButton(R.string.stop, new DialogInterface.OnClickListener(){
	        		@Override
	        		public void onClick(DialogInterface dlg, int whichButton){
	        			// Stop discards the collection: the service is stopped and the activity
	        			// closes without writing a zip.
	        			stopLogService();
	        			dlg.dismiss();
	        			finish();
	        		}
	        	})
	        	.create();
	            break;
	    case 222:
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.no_sdcard)
            .setMessage(this.getResources().getString(R.string.no_sdcard_content))
            .setCancelable(false)
            .setNegativeButton(R.string.stop, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dlg, int whichButton){
                    // With no usable storage, the only way out stops the service and closes the
                    // activity.
                    stopLogService();
                    dlg.dismiss();
                    finish();
                }
            })
            .create();
            break;
	    }
    	return dialog;
    }
	 
    private void onLogSaved() {
        Toast.makeText(getApplicationContext(),
                getString(R.string.save_log) + logDirectory + "/" + logFileName,
                Toast.LENGTH_LONG).show();
        // Sharing through LogShareHelper happens only when shareAfterSave is set and a file was
        // produced; otherwise the activity just shows the path and closes.
        if (shareAfterSave && savedLogFile != null) {
            LogShareHelper logShareHelper = new LogShareHelper();
            logShareHelper.shareLog(this, savedLogFile, null);
        }
        finish();
    }
    
	private void startLogService() {
		// Started on the application context so the service keeps running after this activity is
		// closed, until stopLogService is called.
		Intent intent = new Intent(getApplication(), SysLogCollectService.class);
		getApplication().startService(intent);
	}

	private void stopLogService() {
		Intent intent = new Intent(getApplicationContext(), SysLogCollectService.class);
		getApplication().stopService(intent);
	}
	
	class AppInfoTask implements Runnable {
		@Override
		public void run() {
			Log.d(LOG_TAG, "getAppInforTask run");
			final Context context = CollectLogActivity.this.getApplicationContext();
	  		AppPackage pApp = AppPackage.getInstance();
	  		pApp.getInstalledApps(context, false);
	  		pApp.getRunningApps(context, false);
	  		pApp.getRunningServices(context, false);;
		}
	}
	
	class CompressTask implements Runnable {
		@Override
		public void run() {
			Log.d(LOG_TAG, "CompressTask run");
			// collectLogs runs before the service is stopped and before zipping, so the gathered
			// data exists when compressLogs reads it.
			new LogRetriever(getApplicationContext()).collectLogs();
			Log.d(LOG_TAG, "finish retrieve");
			stopLogService();
			// logFileName is normally set by onCreateDialog. This fallback builds it the same way
			// if it is still null.
			if (logFileName == null) {
    	    	Date currentTime = new Date();
    	        logFileName = "sic_log_" + dateFormat.format(currentTime) + ".zip";
			}
			savedLogFile = retrieveLogsTo(logDirectory, logFileName);
	        Log.d(LOG_TAG, "finish saveLog");
			Message msg = new Message();
	    	// 111 is the what value the handler maps to onLogSaved.
	    	msg.what = 111;
			handler.sendMessage(msg);
		}
	}
	

	private ProgressDialog waitDialog = null;

	private void showWaitDialog() {
		// A new dialog is built only when none is showing, so repeated calls do not stack dialogs.
		// Cancelling it with back closes the activity while CompressTask may still be running.
		if (waitDialog == null || !waitDialog.isShowing()) {
			waitDialog = new ProgressDialog(this);
			waitDialog.setMessage(this.getResources().getString(R.string.wait));
			waitDialog.setIndeterminate(true);
			waitDialog.setCancelable(true); 
			waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				    CollectLogActivity.this.finish();
				}
			});
			
			// show can throw if the window is no longer valid; the exception is only printed.
			try {
				waitDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void dismissWaitDialog() {
		if (waitDialog != null && waitDialog.isShowing()) {
			try {
				waitDialog.dismiss();
				// The reference is cleared only after a successful dismiss.
				waitDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Scans only the top level of mounted external storage, and only plain files. It deletes those
	 * whose name starts with sic_log_ in any letter case, for example SIC_LOG_x.zip after
	 * lowercasing. It also deletes files longer than ten characters whose name begins with the
	 * day-month-year pattern.
	 */
	public void deleteOldLogFiles(){
		String vMountPoint = null;  
		if (Environment.getExternalStorageState().equals(
		Environment.MEDIA_MOUNTED)){ 
		vMountPoint = Environment.getExternalStorageDirectory().toString();  
		}
		if(vMountPoint!=null) {  
			File logFile=new File(vMountPoint); 
			if(logFile.exists()){ 
			   File[] logFiles=logFile.listFiles();
			   if(logFiles!=null){
				   for(int i=0;i<logFiles.length;i++){
			   			if(logFiles[i].isFile()){
			   				String fileName = logFiles[i].getName();
			        		if ((fileName.toLowerCase().startsWith("sic_log_")) ||
			        				// old log name start with (dd-mm-yyyy)
			        				(fileName.length() > 10 && fileName.matches("(0?[1-9]|[12][0-9]|3[01])-(0?[1-9]|1[012])-((19|20)\\d\\d).*"))) { 
				        				try {
				        					Log.e(LOG_TAG, "delete file : " + fileName);
											logFiles[i].delete(); 
										} catch (Exception e) {
											e.printStackTrace();
										}
			        				}
			   					}
			   				}				
			   	 		}
					}
				}
	}

    /**
     * Prefers the primary external storage when it is mounted. Otherwise it asks
     * findExternalMountPoint for another mount and accepts it only if a test file can be written
     * there and then found, deleting the file afterwards. It returns null when nothing usable is
     * found, which callers turn into dialog 222.
     */
    private String resolveLogDirectory() {
        String mountPoint = null;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mountPoint = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        if (mountPoint == null) {
            try {
                mountPoint = findExternalMountPoint();
                Log.d(LOG_TAG, "getExternalStorageMountPoint = " + mountPoint);
                
                if (mountPoint != null) {
                    writeTestFile(mountPoint, "MobileSIC_test_file", "TEST");
                    if (testFileExists(mountPoint, "MobileSIC_test_file")) {
                        deleteTestFile(mountPoint, "MobileSIC_test_file");
                    } else {
                        mountPoint = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                mountPoint = null;
            }
        }
        Log.d(LOG_TAG, "log path = " + mountPoint);
        return mountPoint;
    }
    
    /**
     * Write errors are swallowed here; the testFileExists check that follows is what detects them.
     */
    public void writeTestFile(String logDir, String fileName, String content) {
        try {
            File myFile = new File(logDir, fileName);
            FileOutputStream fOut = new FileOutputStream(myFile);
            fOut.write(content.getBytes());
            fOut.close();
        } catch (Exception e) {  
            e.printStackTrace();
        } 
    }
    
    public boolean testFileExists(String logDir, String fileName) {
        File f = new File(logDir + "/" + fileName);
        return f.exists();
    }
    
    public void deleteTestFile(String logDir, String fileName) {
        File f = new File(logDir + "/" + fileName);
        if (f.exists()) {
           f.delete();
        }
    }

    /**
     * Runs the mount listing command from VoldMountParser and reads its output until both a mount
     * point and the external storage sysfs path are parsed. It rejects a mount point on the same
     * physical device as external storage, and accepts one nested inside external storage only if
     * it is empty. Otherwise it returns the mount point only if it has entries. The reader and
     * process are always released in finally.
     */
    private String findExternalMountPoint() throws IOException  {
        Process process = null;
        BufferedReader reader = null;
        String sdcardPath = Environment.getExternalStorageDirectory().toString();

        try {
            process = Runtime.getRuntime().exec(VoldMountParser.getVoldFstabCommand());
            InputStream stream = process.getInputStream();
            InputStreamReader tmp = new InputStreamReader(stream);
            reader = new BufferedReader(tmp);

            String mountPoint = null;
            String sdcardSysfs =  null;
            String mountPointSysfs =  null;

            String line;
            while ((line = reader.readLine()) != null) {
                // Each value keeps its first non-null parse. The loop stops on the first line read
                // after both have been found.
                if (mountPoint == null || sdcardSysfs == null) {
                    if (mountPoint == null) {
                        mountPoint = VoldMountParser.getNonExternalMountPath(line);
                        // The sysfs path is parsed from the same line that produced mountPoint.
                        mountPointSysfs = VoldMountParser.getMountPathForPoint(line, mountPoint);
                    }
                    if (sdcardSysfs == null) {
                        sdcardSysfs = VoldMountParser.getExternalMountPath(line);
                    }
                } else {
                    break;
                }
            }

            Log.d(LOG_TAG, String.format("mountpoint : %s", mountPoint));
            Log.d(LOG_TAG, String.format("mountpoint sysfspath : %s", mountPointSysfs));
            Log.d(LOG_TAG, String.format("external storage sysfspath : %s", sdcardSysfs));
            if (mountPointSysfs != null && mountPointSysfs.equals(sdcardSysfs)) {
                Log.d(LOG_TAG, String.format("mountpoint[%s] has same physical device with external storage, return null", mountPoint));
                return null;
            }

            // Appending "/" means a mount at /sdcard2 is not treated as a child of /sdcard, while
            // /sdcard/ext is.
            if (mountPoint != null && mountPoint.startsWith(sdcardPath + "/")) {
                Log.d(LOG_TAG, String.format("mountpoint[%s] is a child folder in external storage[%s], return null", mountPoint, sdcardPath));
                File sysExSd = new File(mountPoint);
                File[] children = sysExSd.listFiles();
                if (children != null && children.length > 0) {
                    return null;
                }
                return mountPoint;
            }

            // only a mount point that has content is used
            if (mountPoint != null) {
                File[] children = new File(mountPoint).listFiles();
                if (children != null && children.length > 0) {
                    return mountPoint;
                }
            }
            return null;
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (process != null) {
                process.destroy();
            }
        }       
    }
        
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Reads the static collecting flag, so the label matches the service state even in a reopened
     * activity.
     */
    private void updateButtonText() {
        if (collecting) {
        	collectButton.setText(R.string.stop_collect_log);
        } else {
        	collectButton.setText(R.string.start_collect_log);
        }
    }
    

    static class ViewHolder {
    	TextView textView;
    	CheckBox checkBox;
    }
    
    /**
     * Rows map one-to-one onto logItems. Every instance reads and writes the outer static
     * checkedItems rather than an array of its own, which is how selections survive across new
     * adapters.
     */
    class LogListAdapter extends BaseAdapter  {
    	List<String> items = new ArrayList<String>();
    	Context context;
		LayoutInflater inflater; 
	 	
    	public LogListAdapter(List<String> logItemList, boolean[] checked,Context tempContext) {
    		items=logItemList;
    		context=tempContext;
    		if(null==checked || checked.length < logItemList.size()){
    			// When no array of the right size is passed, every category starts checked.
    			checkedItems = new boolean[logItemList.size()];
    			for (int i = 0; i < logItemList.size(); i++)
    			{
    				checkedItems[i] = true; 
    			}
    		}
    		else
    			checkedItems = checked;
    	}
    
    	@Override
    	public int getCount() {
    		return items.size();
    	}
    
    	@Override
    	public Object getItem(int position) {
    		return items.get(position);
    	}
    
    	@Override
    	public long getItemId(int position) {
    		return position;
    	}
    	
        /**
         * Uses two passes, first counting and then filling, so the result is exactly sized. For
         * example, {true, false, true} gives {0, 2}.
         */
        public int[] getCheckedPositions() {
            int[] ret;
            if (checkedItems == null || checkedItems.length == 0) {
                ret = new int[]{};
            } else {
                int total = checkedItems.length;
                int cnt = 0;
                for (int i = 0; i < total; i++) {
                    if (checkedItems[i]) {
                        cnt++;
                    }
                }
                ret = new int[cnt];
                cnt = 0;
                for (int i = 0; i < total; i++) {
                    if (checkedItems[i]) {
                        ret[cnt++] = i;
                    }
                }
            }
            return ret;
        }

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder; 
		    if (convertView  == null) { 
	            inflater  = LayoutInflater.from(context);
	            convertView = inflater.inflate(R.layout.log_list_item, null);
	            viewHolder = new ViewHolder();
	            viewHolder.checkBox=(CheckBox) convertView.findViewById(R.id.checkItem);
	            viewHolder.textView=(TextView) convertView.findViewById(R.id.text);
	            convertView.setTag(viewHolder); 
	        }else {
	            viewHolder = (ViewHolder) convertView.getTag(); 
	        }
	        // The listener is replaced before setChecked. Otherwise a recycled row's old listener
	        // would write this row's state into the previous position.
	        viewHolder.checkBox.setOnCheckedChangeListener(new CheckedListener(position));

	        if(checkedItems[position]){
	        	viewHolder.checkBox.setChecked(true);
	        }
	        else
	        	viewHolder.checkBox.setChecked(false);
 
	        viewHolder.textView.setText(items.get(position));

	        return convertView;
		}

		class CheckedListener implements CompoundButton.OnCheckedChangeListener{ 
			int position;
			CheckedListener(int position){
				this.position = position;
			}
		  @Override
		  public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
	           if(isChecked){
	        	   checkedItems[position]=true;
	           }else{
	        	   checkedItems[position]=false;
	           }
	    }
	   }
	 }
}

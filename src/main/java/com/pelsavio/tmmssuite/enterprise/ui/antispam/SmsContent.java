/*
 * Shows one blocked record passed in through intent extras and offers delete, add-to-blacklist and
 * restore actions for it. onCreate reads the extras and fills the three text views.
 * onCreateOptionsMenu and onPrepareOptionsMenu drop the actions that do not apply. Each chosen
 * action runs in RecordActionTask off the main thread behind a progress dialog; the screen then
 * toasts and closes, and the list re-queries on resume.
 */
package com.pelsavio.tmmssuite.enterprise.ui.antispam;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antispam.db.DBOperImpl;
import com.pelsavio.tmmssuite.antispam.model.BlockRecord;
import com.pelsavio.tmmssuite.antispam.model.CallRecord;
import com.pelsavio.tmmssuite.antispam.telephony.SMSOper;
import com.pelsavio.tmmssuite.antispam.telephony.SMSOperImpl;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.enterprise.R;

import java.util.Date;

public class SmsContent extends SherlockActivity{
	/**
	 * The message text shown in the detail view. It is taken from "sdetail" when detailType is 1,
	 * otherwise from "msdetail".
	 */
	private String content = null;
	/**
	 * A value of 1 selects block-record handling in the task and the menu; any other value selects
	 * call records. Stays 1 when no extras arrive.
	 */
	private int detailType = 1;
	/**
	 * Compared with 4 in onCreateOptionsMenu to decide whether add-to-blacklist is offered.
	 */
	private int blockType = 0;
	/**
	 * True when the username is the no-log placeholder title and the content is empty; restore is
	 * then hidden.
	 */
	private boolean isNoLogPlaceholder = false;
	private boolean isAnnoyPlaceholder = false;
    /**
     * Stays -1 until set from the "id" extra; every database action in RecordActionTask uses it.
     */
    private int recordId = -1;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_detail);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setIcon(R.drawable.icon_logo_mobilesecurity);
        bar.setTitle(R.string.details);
		
        Bundle bundle = getIntent().getExtras();
        if (null != bundle){
        	detailType = bundle.getInt("detailType");
        	blockType = bundle.getInt("blocktype");
        	if (1== detailType) {
        		content = bundle.getString("sdetail");	
        	}else {
        		content = bundle.getString("msdetail");
        	}
            this.recordId = bundle.getInt("id");
            
            String sUsername = bundle.getString("username");
        	String sMessageTime = bundle.getString("messagetime");        	
            // Each flag needs an exact match of the username with its placeholder title and an
            // empty body. A sender whose name equals the title but whose message has text still
            // gets restore.
            this.isNoLogPlaceholder = getString(R.string.no_log_text_title).equals(sUsername) && content.isEmpty();
            this.isAnnoyPlaceholder = getString(R.string.no_log_text_annoy_title).equals(sUsername) && content.isEmpty();

            ((TextView) findViewById(R.id.recordsms_name)).setText(sUsername);        	
        	((TextView) findViewById(R.id.recordsms_time)).setText(sMessageTime);
        	((TextView) findViewById(R.id.recordsms_detail)).setText(content);        	
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.sms_detail, menu);

        // Restore stays only for a block record that is not a placeholder, and only when
        // AppConfig.getFallbackMode() is not 1; otherwise it is removed.
        if (1 != detailType || this.isNoLogPlaceholder || this.isAnnoyPlaceholder) {
            menu.removeItem(R.id.item_restore);
        } else {
        	if (AppConfig.getFallbackMode() == 1) {
        		menu.removeItem(R.id.item_restore);
        	}
        }

        // Add-to-blacklist is kept only when blockType equals 4.
        if (4 != blockType) {
        	menu.removeItem(R.id.item_addtoblacklist);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so restore is also hidden for any locale whose tag
        // starts with "ko", whatever the checks made when the menu was built.
        if (getResources().getConfiguration().locale.toString().startsWith("ko")){
            menu.removeItem(R.id.item_restore);
        }
		return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("RecordActivity", "onOptionsItemSelected" + item.getItemId());
        
        // Each action shows progress first; RecordActionTask hides it and finishes the activity
        // when it completes.
        if (item.getItemId() == R.id.item_deletesms) {
            showProgress();
            (new RecordActionTask()).execute(RecordActionTask.ACTION_DELETE);
        } else if (item.getItemId() == R.id.item_addtoblacklist) {
            showProgress();
            (new RecordActionTask()).execute(RecordActionTask.ACTION_ADD_TO_BLACKLIST);
        } else if (item.getItemId() == R.id.item_restore) {
            showProgress();
            (new RecordActionTask()).execute(RecordActionTask.ACTION_RESTORE);
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        
        return true;
    }
    
    /**
     * Reuses the dialog until hideProgress clears it. Any exception from show() is only printed.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(SmsContent.this);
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
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }  
    }
    
    /**
     * Runs one database action on a background thread, chosen by the code passed to execute.
     */
    private class RecordActionTask extends AsyncTask<Integer, Void, Integer>
    {
        public static final int ACTION_DELETE = 101;
        public static final int ACTION_ADD_TO_BLACKLIST = 102;
        public static final int ACTION_RESTORE = 103;
        
        @Override
        protected Integer doInBackground(Integer... params) {
            // Only the first argument is read. An unknown code falls to default and changes
            // nothing, though onPostExecute still toasts and closes.
            int action = params[0];
            Cursor cursor = null;
            
            switch (action) {
                case ACTION_DELETE:
                    if (detailType == 1) {
                        DBOperImpl.getInstance().delSmsRecordById(recordId);
                    } else {
                        DBOperImpl.getInstance().delMmsRecordById(recordId);
                    }
                    break;
                case ACTION_ADD_TO_BLACKLIST:
                    if (detailType == 1) {
                        // If no row has this id, moveToFirst fails and nothing is added.
                        cursor = DBOperImpl.getInstance().querySmsRecord(recordId);
                        if (cursor.moveToFirst()) {
                            BlockRecord item = readRecord(cursor);
                            
                            DBOperImpl.getInstance().addToBlacklist(item.contact);
                        }
                    } else {
                        cursor = DBOperImpl.getInstance().queryMmsRecord(recordId);
                        if (cursor.moveToFirst()) {
                            CallRecord item = DBOperImpl.getInstance().readMmsRecord(cursor);
                            
                            DBOperImpl.getInstance().addToBlacklist(item.contact);
                        }
                    }
                    break;
                case ACTION_RESTORE:
                    // Restore always reads the block table by id, whatever detailType is. It then
                    // copies body, time, id, number and thread id into an SmsRecord for insertSms.
                    cursor = DBOperImpl.getInstance().querySmsRecord(recordId);
                    if (cursor.moveToFirst()) {
                        BlockRecord item = readRecord(cursor);
                        
                        SMSOperImpl smsOper = new SMSOperImpl(getBaseContext());
                        SMSOper.SmsRecord record = new SMSOper.SmsRecord();
                        record.body = item.content;
                        record.date = item.blockInfo.blockTime;
                        record.id = item.blockInfo.id;
                        record.address = item.contact.number;
                        record.threadId = item.threadId;
                        smsOper.insertSms(record);
                    }

                    // The record is removed from the block log after restoring, even when the
                    // query found no row.
                    if (detailType == 1) {
                        DBOperImpl.getInstance().delSmsRecordById(recordId);
                    } else {
                        DBOperImpl.getInstance().delMmsRecordById(recordId);
                    }
                    break;
                default:
                    break;
            }
            
            // Each action opens at most one cursor, so a single close here releases it.
            if (cursor != null) {
                cursor.close();
            }
            
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            hideProgress();
            
            // The same import_summary message, formatted with 1, is shown for every action.
            Toast.makeText(SmsContent.this, 
                    String.format(getString(R.string.import_summary), 1),
                    Toast.LENGTH_LONG).show();
            
            finish();
        }
        
        /**
         * Builds a BlockRecord straight from named columns. BlockTime is read as a long and
         * wrapped in a Date, and IsRead is true only for the value 1.
         */
        private BlockRecord readRecord(Cursor cursor)
        {
            BlockRecord record = new BlockRecord();
            record.threadId = cursor.getInt(cursor.getColumnIndex("ThreadID"));
            record.content = cursor.getString(cursor.getColumnIndex("Content"));
            record.contact.name = cursor.getString(cursor.getColumnIndex("UserName"));
            record.contact.number = cursor.getString(cursor.getColumnIndex("UserNumber"));
            record.blockInfo.id = cursor.getInt(cursor.getColumnIndex("_id"));
            record.blockInfo.blockType = cursor.getInt(cursor.getColumnIndex("BlockType"));
            record.blockInfo.blockTime = new Date(cursor.getLong(cursor.getColumnIndex("BlockTime")));
            record.isRead = cursor.getInt(cursor.getColumnIndex("IsRead")) == 1;
            
            return record;
        }
    }
}

/*
 * Shows a one-button dialog explaining why a scan, update or install cannot run because another
 * operation conflicts. onCreate reads the conflict type from the launching intent, and
 * applyConflictType stores the message, support URL and link visibility in static fields. The
 * nested dialog fragment then reads those fields to build its view. Tapping OK, or the fragment
 * detaching, finishes the hosting activity.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.pelsavio.android.base.util.ActivityInitHelper;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.ui.ikb.IKBConst;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class ConflictDialog extends AppCompatActivity {
	
	private static final String LOG_TAG = LogTagUtil.getTag(ConflictDialog.class);
	private int conflictType = 0;
	/**
	 * These are static so the nested static fragment can read them; they keep the values set by
	 * the last activity that ran applyConflictType.
	 */
	private static CharSequence conflictText = "";
	private static String supportUrl = "";
	private static boolean hideSupportLink = false;
	
	

	public static class ConflictDialogFragment extends AppCompatDialogFragment {
		
        public static ConflictDialogFragment newInstance(int title) {
        	ConflictDialogFragment frag = new ConflictDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	View MView = LayoutInflater.from(getActivity()).inflate(R.layout.au_scan_conflict, null);
        	TextView link =((TextView)MView.findViewById(R.id.ikb_support_link));
        	// Wraps the support URL in an HTML anchor; with LinkMovementMethod set below, tapping
        	// the text opens that URL.
        	link.setText(Html.fromHtml("<a href='"+supportUrl+"'>"+getString(R.string.privacyscan_more_info)+"</a>"));
        	link.setVisibility(hideSupportLink?View.GONE:View.VISIBLE);
        	link.setMovementMethod(LinkMovementMethod.getInstance());
            TextView text =((TextView)MView.findViewById(R.id.conflict_text));
            text.setText(conflictText);
            return new AlertDialog.Builder(getActivity())
            .setView(MView)
            .setPositiveButton(R.string.ok,
              new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                	  // The activity sets no content view, so the dialog is its only UI, and OK
                	  // closes both.
                	  getActivity().finish();
                  }
              }
            )
            .create();
        }

        @Override
        public void onDetach(){
        	super.onDetach();
        	// Finishing here ends the activity whenever the fragment leaves it, for example
        	// through the back key, not only through OK.
        	getActivity().finish();
        }
       
    }
	
	/**
	 * Maps the intent's conflict type to a text and a link: for example, type 2 sets the
	 * update-conflict text and a PatternUpdate link with id PaU2, while types 3, 4 and 5 hide the
	 * link.
	 */
	private void applyConflictType(){
		// Reset first because the flag is static and may still be true from an earlier launch.
		hideSupportLink = false;
		conflictType = getIntent().getIntExtra("Au_Scan_Conflict_Type", 0);
        switch (conflictType){
        
        case 1:
        	conflictText = getText(R.string.conflict_with_manuscan);
        	supportUrl = IKBConst.buildIkbUrl(this,"PatternUpdate", "PaU1");
        	break;
        case 2:
        	conflictText = getText(R.string.conflict_with_update);
        	supportUrl = IKBConst.buildIkbUrl(this,"PatternUpdate", "PaU2");
        	break;
        case 3:
        	conflictText = getText(R.string.conflict_with_realtimescan);
        	hideSupportLink = true;
        	break;
        case 4:
        	conflictText = getText(R.string.conflict_with_manuupdate);
        	hideSupportLink = true;
        	break;
        	
        case 5:
        	conflictText = getText(R.string.product_install_conflict_with_scan);
        	hideSupportLink = true;
        	break;
        case 6:
        	conflictText = getText(R.string.product_install_conflict_with_update);
        	supportUrl = IKBConst.buildIkbUrl(this,"ProductUpdate", "ProU1");
        	break;
        
        case 7:
        	conflictText = getText(R.string.scan_conflict_with_scan);
        	supportUrl = IKBConst.buildIkbUrl(this,"Scan", "Scan1");
        	break;
        case 8:
        	conflictText = getText(R.string.scan_conflict_with_privacy);
        	supportUrl = IKBConst.buildIkbUrl(this,"Scan", "Scan1");
        	break;
        // An unknown type, including a missing extra read as 0, leaves conflictText and supportUrl
        // as they were.
        default:
        	Log.e(LOG_TAG, "Unknow conflict type!!!");
        	break;
        }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInitHelper.init(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must run before show, because the fragment reads the static fields when it builds its
        // dialog.
        applyConflictType();

        try{
      		 ConflictDialogFragment.newInstance(R.string.update)
      	        .show(this.getSupportFragmentManager(),"dialog");
      	}catch (Exception e){
      		e.printStackTrace();
      	}
    }

   
}

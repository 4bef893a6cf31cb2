/*
 * A TextView with white text that shows one clickable "more info" link: the constructor makes
 * links respond to taps, setSupportURL sets the link target, and setHide controls whether the view
 * is shown.
 */
package com.pelsavio.tmmssuite.ikb;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.tmmssuite.R;

public class SupportDetailLink extends TextView {
	private Context context = null;
	public SupportDetailLink(Context context, AttributeSet attrs) {
		super(context, attrs);
				
		// Without LinkMovementMethod the anchor built by setSupportURL would be drawn but would
		// not respond to taps.
		setMovementMethod(LinkMovementMethod.getInstance());
		setTextColor(Color.WHITE);
		setLinkTextColor(Color.WHITE);
		this.context = context;
	}
	
	public void setSupportURL(String url){		
		String text = "<a href='" + url + "'>" + context.getString(R.string.privacyscan_more_info) + "</a>";    			    		
		setText(Html.fromHtml(text));	            
	}

	/**
	 * true gives GONE, so the hidden view also gives up its layout space instead of just turning
	 * invisible.
	 */
	public void setHide(boolean hide){
		if(hide)
			this.setVisibility(View.GONE);
		else
			this.setVisibility(View.VISIBLE);
	}
	
}

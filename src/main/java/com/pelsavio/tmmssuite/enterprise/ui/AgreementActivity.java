/*
 * Shows the agreement text and offers two exits. The agree button passes true to
 * Utils.setAppAgreement, starts TmmsEnterpriseSplashScreen and finishes. The close link only
 * finishes, so nothing is recorded. Both texts get LinkMovementMethod so their clickable spans
 * respond to taps.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.util.Utils;

public class AgreementActivity extends SherlockFragmentActivity {
	
	TextView contentView;
	TextView closeView;
	Button agreeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The no-title feature must be requested before any content is set, so this comes before
    	// setContentView; calling it afterwards makes Android throw.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_agreement);
        initViews();
    }
    
	private void initViews() {
		contentView = (TextView) findViewById(R.id.agree_content);
		closeView = (TextView) findViewById(R.id.close_button);
		agreeButton = (Button) findViewById(R.id.agree_button);
		
		contentView.setText(R.string.agreement_content);
		// Without LinkMovementMethod, any link spans inside the agreement string would be drawn
		// but would not react to taps.
		contentView.setMovementMethod(LinkMovementMethod.getInstance());
		// The close label is a span-backed string rather than a button, so it needs the same
		// movement method to receive the click.
		closeView.setText(buildCloseLink());
		closeView.setMovementMethod(LinkMovementMethod.getInstance());
		
		agreeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//set the flag
				Utils.setAppAgreement(AgreementActivity.this, true);
				Intent intent = new Intent(AgreementActivity.this, TmmsEnterpriseSplashScreen.class);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so Back from the splash
				// screen does not return to the agreement.
				finish();
			}
		});
	}
	
	/**
	 * Wraps the whole close label, from 0 to its length, in a CloseLinkSpan that finishes the
	 * activity when tapped; ClickableSpan gives the text its link styling.
	 */
	private SpannableString buildCloseLink() {
		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		};
		final String rawText = getString(R.string.close_button);
		final SpannableString spannableString = new SpannableString(rawText);
		// The CloseLinkSpan will cause the link to be highlighted
		CloseLinkSpan span = new CloseLinkSpan(listener);
		int end = rawText.length();
		spannableString.setSpan(span, 0, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return spannableString;
	}
	
	/**
	 * Forwards the span's click to the listener it was built with, so the span itself carries no
	 * behaviour.
	 */
	class CloseLinkSpan extends ClickableSpan implements View.OnClickListener {
		private final View.OnClickListener listener;

		public CloseLinkSpan(final View.OnClickListener clickListener) {
			listener = clickListener;
		}

		@Override
		public void onClick(final View widget) {
			listener.onClick(widget);
		}
	}
}

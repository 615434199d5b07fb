/*
 * Help screen shown during device pairing. Try again finishes with RESULT_OK. Abort asks for
 * confirmation, then returns to ChooseDeviceActivity and finishes this screen. onCreate blurs the
 * background, hides the back button, colors the last four characters of the subtitle and applies
 * the fonts.
 */
package com.normefen.apps.edyn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.BlurBuilder;
import com.normefen.apps.edyn.common.Log;

public class PairingHelpActivity extends Activity {
	private static final String TAG = ChooseDeviceActivity.class.getSimpleName() + " [EDYN] ";

	/**
	 * Handle the abort button
	 * @param view the clicked view
	 */
	public void handleAbort(View view) {
		showAbortDialog();
	}

	/**
	 * Handle if the user presses try again
	 * @param view the clicked view
	 */
	public void handleTryAgain(View view) {
		// Always return the result as OK
		setResult(RESULT_OK, null);
		finish();
	}

	private void showAbortDialog() {
		new AlertDialog.Builder(this).
		setMessage(R.string.BU_cancel_confirm).
		setNegativeButton(R.string.dont_cancel, null).
		setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With FLAG_ACTIVITY_CLEAR_TOP, if ChooseDeviceActivity is already in the task,
				// the activities above it are cleared instead of a new copy being stacked.
				startActivity(new Intent(PairingHelpActivity.this, ChooseDeviceActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			}
		}).create().show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, " [onCreate] ");
		
		setContentView(R.layout.activity_pairing_help);
		
		TextView subTitleV = (TextView)findViewById(R.id.subTitleV);
		
		
	    BlurBuilder.applyBackgroundBlur((ImageView)findViewById(R.id.backgroundV));

		findViewById(R.id.backButV).setVisibility(View.INVISIBLE);
		
		// highlight the trailing "FAQ." of the subtitle
		   ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#FFC50A"));
		   SpannableString ss = new SpannableString(subTitleV.getText());
		   
		   
		   // apply style
		   int start = ss.length() - "FAQ.".length();
		   ss.setSpan(fcs, start, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		   subTitleV.setText(ss);
		
		Typeface tfTitle = EdynApp.getInstance().getTypeFaceProximaNovaLight();
		Typeface tf = EdynApp.getInstance().getTypeFaceProximaNovaCondRegular();
		
		((TextView)findViewById(R.id.titleV)).setTypeface(tfTitle);
		subTitleV.setTypeface(tf);
		((TextView)findViewById(R.id.help_wifi)).setTypeface(tf);
		((TextView)findViewById(R.id.help_light)).setTypeface(tf);
		((TextView)findViewById(R.id.help_phone)).setTypeface(tf);
		((TextView)findViewById(R.id.help_device)).setTypeface(tf);
	}
		
}

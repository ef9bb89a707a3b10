/*
 * Screen where the user types a name for a new zone, which is cleaned and sent back to the calling
 * activity. onCreate sets up the custom title, the alert builder and the button and keyboard
 * listeners. Save returns the cleaned name under the "ZoneName" extra with RESULT_OK. Cancel just
 * finishes, so the caller receives the default canceled result. onResume raises the keyboard and,
 * when the app is returning from the background, restarts the task at MainActivity.
 */
package com.bravalin.farhodomotica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class SensorAddNewZone extends Activity {
	private static final String LOG_TAG = "SensorAddNewZone";
	private EditText mETnewZoneName;
	private Button mBsave;
	private Button mBcancel;
	/**
	 * Holds the cleaned text from the last Save press and is the value put in the result intent.
	 */
	private String mNewZoneName = "";
	/**
	 * Builder kept for reuse: each failed Save sets its title and message, then show() builds a
	 * new dialog from it.
	 */
	private AlertDialog.Builder mAlertBox;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.new_zone);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView tvTitle = (TextView) findViewById(R.id.textTitle);
		tvTitle.setText("");
		createAlertBox();
		
		mETnewZoneName = (EditText) findViewById(R.id.et_new_zone_name);
		mBsave = (Button) findViewById(R.id.b_new_zone_save);
		mBcancel = (Button) findViewById(R.id.b_new_zone_cancel);
		setButtonsActions();

	}

	@Override
	protected void onResume() {
		// Deploy keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mETnewZoneName, InputMethodManager.SHOW_IMPLICIT);

		super.onResume();
		// makeRestartActivityTask clears the current task, so this screen is dropped and
		// MainActivity becomes the root.
		if(MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			startActivity(Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class).getComponent()));
		}
	}
	
	private void createAlertBox() {
		mAlertBox = new AlertDialog.Builder(SensorAddNewZone.this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(
					DialogInterface dialog, int which) {
			}
		});
	}

	private void setButtonsActions() {
		mETnewZoneName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (event != null) {
                	// Ignores key-up and other non-down events, so one key press runs the action
                	// once rather than twice.
                	if (event.getAction() != KeyEvent.ACTION_DOWN )
                		return false;
                }
                // Done, Enter or the 9 key hides the keyboard; returning true consumes the event
                // so the default editor handling does not also run.
                if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                            || (event.getKeyCode() == KeyEvent.KEYCODE_9)))) {
                	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                	imm.hideSoftInputFromWindow(mETnewZoneName.getApplicationWindowToken(),
                			InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
                return false;
            }
        });
		mBsave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				mNewZoneName = mETnewZoneName.getText().toString();
				// Replace separator and markup characters with spaces
				mNewZoneName = mNewZoneName.replace(',', ' ');
				mNewZoneName = mNewZoneName.replace('<', ' ');
				mNewZoneName = mNewZoneName.replace('>', ' ');
				mNewZoneName = mNewZoneName.replace('&', ' ');
				// Writes the cleaned text back so the field shows what will be saved.
				mETnewZoneName.setText(mNewZoneName);
				if (mNewZoneName.equalsIgnoreCase("")) {
					mAlertBox.setTitle(R.string.check_name);
					mAlertBox.setMessage(R.string.please_first_name);
					mAlertBox.show();
				}
				else {
					Intent intent = new Intent();
					intent.putExtra("ZoneName", mNewZoneName);
					setResult(Activity.RESULT_OK, intent); 
					finish();
				}
			}
		});
		mBcancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				finish();
			}
		});
	}
}

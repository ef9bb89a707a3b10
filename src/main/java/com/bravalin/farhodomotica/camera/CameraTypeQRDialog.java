/*
 * Presents a small dialog-style activity where the user types a 24-character code and returns it
 * to the calling activity as an uppercase string in the "RESULT_STRING" extra. The OK button stays
 * disabled until a text watcher sees exactly 24 characters, and Cancel returns an empty string
 * with RESULT_CANCELED. On resume, it restarts the main activity task if the lifecycle handler
 * reports that the app had gone to the background.
 */
package com.bravalin.farhodomotica.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.bravalin.farhodomotica.MainActivity;
import com.bravalin.farhodomotica.MyLifecycleHandler;
import com.bravalin.farhodomotica.R;

public class CameraTypeQRDialog extends Activity {
	private static final String LOG_TAG = "CameraTypeQRDialog";
	private Button mBtn_OK, mBtn_CANCEL;
	private EditText mUIDText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_typeqr_dialog);

		// Set as the default result, so leaving by the back key or any other path than the two
		// buttons reports a cancel with no data intent.
		setResult(RESULT_CANCELED);

		mBtn_OK     = (Button)   this.findViewById(R.id.btn_ok);
		mBtn_CANCEL = (Button)   this.findViewById(R.id.btn_cancel);
		mUIDText    = (EditText) this.findViewById(R.id.et_uid);

		this.initializeElements();
		this.setElementsActions();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The foreground flag is reset before the restart, so the next resume does not trigger a
		// second restart.
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			// If we get here, the application was in background
			Intent startMain = new Intent(getApplicationContext(),
					MainActivity.class);
			// makeRestartActivityTask clears the current task and starts MainActivity as its new
			// root, so this dialog is dropped too.
			startMain = Intent.makeRestartActivityTask(startMain.getComponent());
			startActivity(startMain);
		}
	}

	//------------------------------------------------------------------------
	private void initializeElements() {
		// The watcher only fires on edits, so the button must start disabled while the field is
		// empty.
		mBtn_OK.setEnabled(false);
	}

	private void setElementsActions() {
		mBtn_OK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				// The length check ran on the raw text, and uppercasing uses the default locale.
				returnIntent.putExtra("RESULT_STRING", mUIDText.getText().toString().toUpperCase());
				setResult(RESULT_OK,returnIntent);     
				finish();
			}
		});

		mBtn_CANCEL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("RESULT_STRING", "");
				setResult(RESULT_CANCELED, returnIntent);        
				finish();
			}
		});

		mUIDText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Only an exact length enables OK: 23 or 25 characters both leave it disabled.
				if (mUIDText.getText().toString().length()==24)
					mBtn_OK.setEnabled(true);
				else
					mBtn_OK.setEnabled(false);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}
}

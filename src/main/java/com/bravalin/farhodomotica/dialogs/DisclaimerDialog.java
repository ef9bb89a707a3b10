/*
 * Shows a disclaimer that the user can't dismiss until they tick a checkbox, which enables the
 * accept button. Pressing accept passes the dialog and the constructor's tag to the caller's
 * positive-click callback.
 */
package com.bravalin.farhodomotica.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.bravalin.farhodomotica.R;

/**
 * Dialog to show a disclaimer text.
 *
 */
public class DisclaimerDialog extends Dialog {
	
	private final static String LOG_TAG = DisclaimerDialog.class.getSimpleName();
	
	private DialogClicks caller;
	private String tag = "";
	
	public DisclaimerDialog(Context context, String tag, DialogClicks caller) {
		super(context, android.R.style.Theme_Dialog);
		
		this.caller = caller;
		this.tag = tag;
	}
	
	/** Called when the dialog is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        
        setContentView(R.layout.disclaimer);

        setTitle(R.string.disclaimer_title);
        // The back key can't close the dialog, so accepting is the only way out, and closing it is
        // left to the callback.
        setCancelable(false);
        
		Button button = (Button)findViewById(R.id.bAccept);
		// Starts disabled, so the box must be checked before accepting.
		button.setEnabled(false);
		button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// With no caller, a click only logs a warning and the dialog stays open.
				if(caller != null)
					caller.onDialogPositiveClick(DisclaimerDialog.this, tag);
				else
					Log.w(LOG_TAG, "caller not specified!");
			}
		});
		
		CheckBox cbox = (CheckBox)findViewById(R.id.checkBox);
		cbox.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// Follows the box on every click, so unchecking it disables accept again.
				if( ((CheckBox)v).isChecked() )
					((Button)findViewById(R.id.bAccept)).setEnabled(true);
				else
					((Button)findViewById(R.id.bAccept)).setEnabled(false);
			}
		});
        
        super.onCreate(savedInstanceState);
    }
}

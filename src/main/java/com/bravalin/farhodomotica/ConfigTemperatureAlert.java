/*
 * Lets the user edit the temperature command of an Alert passed in by the caller, then returns a
 * new Alert carrying that command as the activity result. onCreate reads the ModuleType and Alert
 * extras and finishes at once if either is missing; otherwise it builds the spinner, loads the
 * display from the alert's command and wires the buttons. The spinner listener and the plus, minus
 * and done buttons all share mValueTodisplay and mDirectCommand: in direct mode the value is an
 * absolute temperature, otherwise it is the relative step +1 or -1. The heating_units preference
 * values 0x24 and 0x88 select ºF limits and labels, and any other value uses ºC.
 */
package com.bravalin.farhodomotica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravalin.farhodomotica.utils.Prefs;
import com.bravalin.farhodomotica.utils.dbentities.Alert;

public class ConfigTemperatureAlert extends Activity {
	
	private static final String LOG_TAG = "ConfigTemperatureAlert";
	
	private int mModuleType;
	private Alert mAlert;
	
	private AlertDialog.Builder mAlertBox;
	private Spinner mSpinner;
	private Button mBmade;
	private ImageButton mIBless, mIBplus;
	private TextView mTValertID, mTVcurrentValue;
	
	/**
	 * Read once from the heating_units preference; it is -1 when unset, and -1 falls into the ºC
	 * branches everywhere.
	 */
	private int mUnits;
	/**
	 * Holds an absolute temperature in direct mode or the relative step +1 or -1 otherwise;
	 * getCommandFromCurrentValue turns it into the command that is sent back.
	 */
	private int mValueTodisplay;
	private boolean mDirectCommand = true;
	/**
	 * True until the spinner's first selection callback, which is swallowed so it does not
	 * overwrite the value loaded by setInitalState.
	 */
	private boolean initialState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    // Android only accepts window features before content is set, so the custom title is
	    // requested ahead of setContentView.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	       
	    setContentView(R.layout.conf_alert_temp_menu);       
	      
	    createAlertBox();
	    
	    final Intent intent = getIntent();
	    mModuleType = intent.getIntExtra("ModuleType", -1);
	    mAlert = (Alert) intent.getSerializableExtra("Alert");   
	    if(mModuleType == -1 || mAlert == null)
	    {
	    	finish();
	    	return;
	    }
	    
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
		TextView textViewTitle = (TextView) findViewById(R.id.textTitle);
		textViewTitle.setText(R.string.temp);
		
		mUnits = Prefs.get(this).getInt("heating_units", -1);
		
		mBmade = (Button) findViewById(R.id.b_alert_temp_made);
		mIBplus = (ImageButton) findViewById(R.id.ib_alert_plus_temp);
		mIBless = (ImageButton) findViewById(R.id.ib_alert_less_temp);
		mTValertID = (TextView) findViewById(R.id.tv_alert_id);
		mTVcurrentValue = (TextView) findViewById(R.id.tv_alert_temp);
		
		mTValertID.setBackgroundResource(R.drawable.rounded_corners);
		mTVcurrentValue.setBackgroundResource(R.drawable.rounded_corners);
		
		// The spinner must exist before setInitalState, which may move its selection.
		createSpinner();
		
		setInitalState();
		
		setButtonsActions();
		
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		if(MyLifecycleHandler.isApplicationInBackground())
		{
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			Intent mStartActivity = Intent.makeRestartActivityTask(intent.getComponent());
			startActivity(mStartActivity);
		}
	}
	
	private void createAlertBox()
	{
		    	
    	mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);

    	mAlertBox.setPositiveButton(R.string.ok_alertbox,
    		new DialogInterface.OnClickListener()
    		{
    			@Override
    			public void onClick(
    					DialogInterface dialog,
    					int which)
    			{                    		
    			}
    		});	
	}
	
	private void createSpinner()
	{
		mSpinner = (Spinner) findViewById(R.id.spin_command_type);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, 
						R.array.command_type, 
						android.R.layout.simple_spinner_item);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mSpinner.setAdapter(adapter);
		
		mSpinner.setOnItemSelectedListener(new CommandTypeListener());
		
	}
	
	private void setInitalState()
	{
		initialState = true;
		mTValertID.setText("( "+mAlert.getId()+" )");
		
		// A value of 32 ºF or below, or of 0 ºC or below, is shown as OFF, and 1 is shown as the
		// relative step +1.
		mValueTodisplay = Alert.getTempToDisplayFromCommand(mAlert.getCommand(), mUnits);
		
		if(mUnits == 0x24 || mUnits == 0x88)
		{
			if (mValueTodisplay != 1)
			{
				if(mValueTodisplay <= 32)
					mTVcurrentValue.setText("OFF");
				else
					mTVcurrentValue.setText(mValueTodisplay+" ºF");
			}
			else
	    		mTVcurrentValue.setText("+1 ºF");
		}
		else
		{
			if (mValueTodisplay != 1)
			{
				if(mValueTodisplay <= 0)
					mTVcurrentValue.setText("OFF");
				else
					mTVcurrentValue.setText(mValueTodisplay+" ºC");
			}
			else
	    		mTVcurrentValue.setText("+1 ºC");
		}
		
		// Relative commands (+1 or -1) switch the spinner to its second entry and leave direct
		// mode, so the plus and minus buttons then toggle between the two steps.
		if(mValueTodisplay == 1 || mValueTodisplay == -1)
		{
			mSpinner.setSelection(1);
			mDirectCommand = false;
		}
	}
	
	private void setButtonsActions()
	{	
		mBmade.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// For example, 21 in ºC mode is sent as command 21, while a relative +1 is sent as
				// 0x03.
				int command = getCommandFromCurrentValue(mValueTodisplay);
				
				Intent intent = new Intent();
				//sending back the new values
				Alert alert = new Alert(mAlert.getId(), command, -1, true);
				intent.putExtra("Alert", alert);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
			
		mIBplus.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
	    		if(mUnits == 0x24 || mUnits == 0x88)
	    		{
	    			if(mDirectCommand)
	    			{
	    				// Fahrenheit values stop at 99; from the OFF value 32, one press gives 33.
	    				if(mValueTodisplay < 99)
	    				{
	    					mValueTodisplay++;
	    					mTVcurrentValue.setText(mValueTodisplay+" ºF");
	    				}
	    			}
	    			else
	    			{
	    				if(mValueTodisplay != 1)
	    				{
	    					mValueTodisplay = 1;
	    					mTVcurrentValue.setText("+1 ºF");
	    				}
	    			}
	    		}
	    		else
	    		{
	    			if(mDirectCommand)
	    			{
	    				// Celsius values stop at 30.
	    				if(mValueTodisplay < 30)
	    				{
	    					mValueTodisplay++;
	    					mTVcurrentValue.setText(mValueTodisplay+" ºC");
	    				}
	    			}
	    			else
	    			{
	    				if(mValueTodisplay != 1)
	    				{	
	    					mValueTodisplay = 1;
	    					mTVcurrentValue.setText("+1 ºC");
	    				}
	    			}	    			
	    		}
			}
		});
		
		mIBless.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
	    		if(mUnits == 0x24 || mUnits == 0x88)
	    		{
	    			if(mDirectCommand)
	    			{
	    				// At 33 ºF or below a press sets 32, which is shown as OFF and sent as 32;
	    				// for example, 34 goes to 33, then to 32 (OFF).
	    				if(mValueTodisplay > 33)
	    				{
	    					mValueTodisplay--;
	    					mTVcurrentValue.setText(mValueTodisplay+" ºF");
	    				}
	        			else	
	        			{
	        				mValueTodisplay = 32;
	    					mTVcurrentValue.setText("OFF");    					
	        			}    					
	    			}
	    			else
	    			{
	    				if(mValueTodisplay != -1)
	    				{
	    					mValueTodisplay = -1;
	    					mTVcurrentValue.setText("-1 ºF");
	    				}
	    			}
	    		}
	    		else
	    		{
	    			if(mDirectCommand)
	    			{
	    				// Celsius values stop at 5 and, unlike Fahrenheit, never step down to OFF.
	    				if(mValueTodisplay > 5)
	    				{
	    					mValueTodisplay--;
	    					mTVcurrentValue.setText(mValueTodisplay+ " ºC");
	    				}    				
	    			}
	    			else
	    			{
	    				if(mValueTodisplay != -1)
	    				{
	    					mValueTodisplay = -1;
	    					mTVcurrentValue.setText("-1 ºC");
	    				}
	    			}	    			
	    		}
			}
		});
		
	}
	
	/**
	 * Maps the displayed value to the command: +1 becomes 0x03, -1 becomes 0x04, and any other
	 * value is sent unchanged. The parameter shadows the field of the same name.
	 */
	protected int getCommandFromCurrentValue(int mValueTodisplay) 
	{
		switch(mValueTodisplay)
    	{
    		case +1:
    			return 0x03;
    		case -1:
    			return 0x04;
    		default:
    			return mValueTodisplay;    			

    	}
	}

	public class CommandTypeListener implements AdapterView.OnItemSelectedListener
	{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
					
			// The spinner delivers a selection on its first layout; skipping it keeps the value
			// that setInitalState loaded from the alert.
			if(initialState)
				initialState = false;
			else
			{
				// Position 0 is direct mode and resets the value to 41 ºF or 5 ºC; any other
				// position starts relative mode at +1.
				if(position == 0)
				{
					if(mUnits == 0x24 || mUnits == 0x88)
					{
						mValueTodisplay = 41;
						mTVcurrentValue.setText("41 ºF");
					}
					else
					{
						mValueTodisplay = 5;
						mTVcurrentValue.setText("5 ºC");
					}
						
					mDirectCommand = true;
				}
				else
				{
					mValueTodisplay = 1;
					mDirectCommand = false;
					if(mUnits == 0x24 || mUnits == 0x88)
						mTVcurrentValue.setText("+1 ºF");	
					else
						mTVcurrentValue.setText("+1 ºC");	

				}
			}
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	}

}

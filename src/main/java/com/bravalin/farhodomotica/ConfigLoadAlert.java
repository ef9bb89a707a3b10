/*
 * Edits one alert passed in the launching intent, covering its on/off command and its delay, then
 * returns the edited Alert as the result. onCreate closes the activity when the module type or
 * alert extra is missing. Otherwise it binds views, shows the alert's current values and then
 * attaches listeners. The listeners rely on that order, because they update the display counters
 * that setInitalState fills. The delay is kept on the Alert in 15-second steps, while
 * mMinuteToDisplay and mSecondToDisplay hold the same delay as minutes and seconds for display.
 */
package com.bravalin.farhodomotica;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bravalin.farhodomotica.utils.dbentities.Alert;

public class ConfigLoadAlert extends Activity {
	
	private static final String LOG_TAG = ConfigLoadAlert.class.getSimpleName();
	
	private Button mBmade;
	private ImageButton mIBplusDelay,mIBlessDelay;
	private CheckBox mChkBoxonOff;
	private TextView mTVcurrentState,mTValertID,mTVcurrentDelayValue;
	/**
	 * Minutes and seconds shown for the delay; each delay button changes them together with
	 * mAlert's step count.
	 */
	private Integer mSecondToDisplay, mMinuteToDisplay;
	private Alert mAlert;
	private int mModuleType;

	
	@Override
	 public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	        setContentView(R.layout.conf_alert_load_menu);
	        
	        Intent intent = getIntent();
            mModuleType = intent.getIntExtra("ModuleType", -1);
            
            mAlert = (Alert) intent.getSerializableExtra("Alert");
	        
	        if (mModuleType == -1 || mAlert == null ) {
	        	finish();
	        }else{
	        	
		        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		        TextView tvCurrentLabel = (TextView) findViewById(R.id.textTitle);
		        tvCurrentLabel.setText(R.string.others);
		        
		        referenceViews();
		        setInitalState();
		        setButtonsActions();
	        }
	 }
	
	/**
	 * Handler method that is invoked when the activity is resumed
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if(MyLifecycleHandler.isApplicationInBackground()){
		   	MyLifecycleHandler.setApplicationIsInForeground();
		   	// coming back from background: restart the task from MainActivity
		   	startActivity(Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class).getComponent()));
	    }
	}
	
	 /**
	  * Must run before setInitalState and setButtonsActions, which use these fields.
	  */
	 protected void referenceViews() {
		 mBmade = (Button) findViewById(R.id.b_alert_load_made);
		 mChkBoxonOff = (CheckBox) findViewById(R.id.chkbox_conf_alert_load);
		 mIBplusDelay = (ImageButton) findViewById(R.id.ib_alert_plus_delay_load);
		 mIBlessDelay = (ImageButton) findViewById(R.id.ib_alert_less_delay_load);
		 mTValertID = (TextView) findViewById(R.id.tv_alert_id_load);
		 mTVcurrentDelayValue = (TextView) findViewById(R.id.tv_load_delay);
		 mTVcurrentState = (TextView) findViewById(R.id.tv_alert_load_act);
		
		 mTValertID.setBackgroundResource(R.drawable.rounded_corners);
		 mTVcurrentDelayValue.setBackgroundResource(R.drawable.rounded_corners);
		 mTVcurrentState.setBackgroundResource(R.drawable.rounded_corners);
	}
	
	private void setButtonsActions() {
		
		mBmade.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				// Checked stores command 1 and unchecked stores command 2; the alert goes back to
				// the caller under the same Alert key it arrived with.
				if (mChkBoxonOff.isChecked()) {
					mAlert.setCommand(1);
				}else{
					mAlert.setCommand(2);
				}
				
				returnIntent.putExtra("Alert", mAlert);
    			setResult(RESULT_OK, returnIntent);
            	finish();
			}
		});
		
		mIBplusDelay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int currentDelay = mAlert.getDelay();
				// Caps the delay at 239 steps, 3585 seconds. Example: at 3 steps (0 minutes, 45
				// seconds) a press gives 4 steps, and seconds reach 60 and wrap to 0 with the
				// minute at 1.
				if (currentDelay< 239) {
					mAlert.setDelay(currentDelay+1);
					// each delay step is 15 seconds
					mSecondToDisplay += 15;
					if (mSecondToDisplay == 60) {
						mSecondToDisplay = 0;
						mMinuteToDisplay++;
					}
					mTVcurrentDelayValue.setText(Alert.getDelayToDisplay(mMinuteToDisplay,mSecondToDisplay ));
				}
			}
		});
		
		mIBlessDelay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int currentDelay = mAlert.getDelay();
				
				// Stops at 0. Example: at 4 steps (1 minute, 0 seconds) a press gives 3 steps, and
				// seconds drop to -15 and wrap to 45 with the minutes back at 0.
				if (currentDelay>0 ) {
					mAlert.setDelay(currentDelay-1);
					mSecondToDisplay -= 15;
					if (mSecondToDisplay == -15) {
						mSecondToDisplay = 45;
						mMinuteToDisplay--;
					}
					mTVcurrentDelayValue.setText(Alert.getDelayToDisplay(mMinuteToDisplay,mSecondToDisplay ));
				}
			}
		});
		
		mChkBoxonOff.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only changes the on/off label; the command is written to the alert when the made
				// button is pressed.
				boolean checked = ((CheckBox) v).isChecked();
	            
				if (checked) {
					mTVcurrentState.setText(R.string.on);
				}else{
					mTVcurrentState.setText(R.string.off);
				}
			}
		});
	}
	
	private void setInitalState() {
		
		mTValertID.setText("( "+mAlert.getId()+" )");
		
		// Any command other than 1 is shown as off.
		if (mAlert.getCommand() == 1) {
			mTVcurrentState.setText(R.string.on);
			mChkBoxonOff.setChecked(true);
		}else{
			mTVcurrentState.setText(R.string.off);
			mChkBoxonOff.setChecked(false);
		}
		
		int currentDelay = mAlert.getDelay();
		
		if (currentDelay == 0) {
			mMinuteToDisplay = 0;
			mSecondToDisplay = 0;
			mTVcurrentDelayValue.setText("00:00");
		}else{
			// four 15-second steps per minute
			mMinuteToDisplay = currentDelay/4;
			mSecondToDisplay = Alert.getSecondToDisplay(currentDelay%4);
			mTVcurrentDelayValue.setText(Alert.getDelayToDisplay(mMinuteToDisplay,mSecondToDisplay ));
		}
	}
}
